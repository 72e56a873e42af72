package com.zikway.AISocket;

/**
 * One recognition event of the AI process, read from its JSON with Gson.
 */
public class RecognitionEventBean {
    public int gun_index;
    public String gun_name;
    public int gesture;
    public int iskaijing;
    public int probe;
}
