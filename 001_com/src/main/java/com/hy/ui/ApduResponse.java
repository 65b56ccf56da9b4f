/*
 * Holds an APDU status word and reply text. Both start as 0 and an empty string.
 */
package com.hy.ui;

//APDU执行的返回值
public class ApduResponse {
    private int statusWord;
    private String reply;

    public ApduResponse()
    {
        statusWord = 0;
        reply = new String("");
    }

    public int getStatusWord()
    {
        return statusWord;
    }

    public void setStatusWord(int sw)
    {
        statusWord = sw;
    }

    /**
     * A null argument is ignored and the previous reply is kept, so the setter never makes reply
     * null.
     */
    public void setReply(String szReply)
    {
        if(szReply != null)
            reply = szReply;
    }

    public String getReply()
    {
        return reply;
    }

    /**
     * Example: status 0x9000 with reply "AB" gives "sw:9000，szReply:AB".
     */
    public String toString()
    {
        String szRet;
        if(reply != null)
            szRet = "sw:" + Integer.toHexString(statusWord)+"，szReply:"+reply;
        else
            szRet = Integer.toHexString(statusWord);
        return szRet;
    }
}
