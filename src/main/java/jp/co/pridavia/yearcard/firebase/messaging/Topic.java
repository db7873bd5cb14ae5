/*
 * Names of the Firebase messaging topics for each order status; topic() returns the string.
 */
package jp.co.pridavia.yearcard.firebase.messaging;

public class Topic {

    public enum OrderStatus {
        /**
         * None's topic is just the prefix every other topic starts with.
         */
        None("oshare_"),
        Normal("oshare_order_status_android_2021"),
        SaveCard("oshare_order_status_android_save_data_2021"),
        Otameshi("oshare_order_status_android_otameshi_2021"),
        Complete("oshare_order_status_android_complete_2021");

        private String topic;
        OrderStatus(String topic) {
            this.topic = topic;
        }
        public String topic() {return topic;}
    }
}
