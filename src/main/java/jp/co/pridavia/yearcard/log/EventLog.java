/*
 * Order flow labels kept as strings; getValue returns the label, and None's is empty.
 */
package jp.co.pridavia.yearcard.log;

public class EventLog {

    public enum OrderFlow {

        Top("top"),
        Menu("menu"),
        Preview("preview"),
        None("");

        private String value;

        OrderFlow(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
