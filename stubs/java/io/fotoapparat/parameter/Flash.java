/*
 * Stand-in for Flash of Fotoapparat (io.fotoapparat), which no registry serves. Only the two modes
 * the app picks: off and torch.
 */
package io.fotoapparat.parameter;

public abstract class Flash {

    private Flash() {
    }

    public static final class Off extends Flash {
        public static final Off INSTANCE = new Off();

        private Off() {
        }
    }

    public static final class Torch extends Flash {
        public static final Torch INSTANCE = new Torch();

        private Torch() {
        }
    }
}
