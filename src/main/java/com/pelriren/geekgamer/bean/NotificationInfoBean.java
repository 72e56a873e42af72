/*
 * Gson fills these fields by name from the notification JSON, one Item per phone maker plus
 * "other". Each Item holds a show flag and a title, content and url, each in a default and an _en
 * form. Keys missing from the JSON leave fields null, or false for show, so callers should expect
 * null strings. Renaming a field changes the JSON key it is read from.
 */
package com.pelriren.geekgamer.bean;

/**
 * The home screen's notification bar, one entry a phone maker (Gson model of the notification
 * file).
 */
public class NotificationInfoBean {
    private Item huawei;
    private Item oppo;
    private Item vivo;
    private Item xiaomi;
    private Item other;

    public static class Item {
        private boolean show;
        private String title;
        private String content;
        private String url;
        /**
         * The _en fields are matched to JSON keys spelled with the underscore exactly as written
         * here.
         */
        private String title_en;
        private String content_en;
        private String url_en;

        public boolean isShow() {
            return show;
        }

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public String getUrl() {
            return url;
        }

        public String getTitle_en() {
            return title_en;
        }

        public String getContent_en() {
            return content_en;
        }

        public String getUrl_en() {
            return url_en;
        }
    }

    public Item getHuawei() {
        return huawei;
    }

    public Item getOppo() {
        return oppo;
    }

    public Item getVivo() {
        return vivo;
    }

    public Item getXiaomi() {
        return xiaomi;
    }

    public Item getOther() {
        return other;
    }
}
