/*
 * Plain holder for one chat message: its text and an int type. MsgAdapter puts type 1 on the right
 * and any other value on the left.
 */
package huaweicloud.cbs.bean;

public class Msg {
    private String content;

    private int type;

    public Msg() {
    }

    public Msg(String content, int type) {
        this.content = content;
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
