/*
 * Stand-in for ScaleType of Fotoapparat (io.fotoapparat), which no registry serves. Only the value
 * the app uses.
 */
package io.fotoapparat.parameter;

public enum ScaleType {
    CenterCrop
}
