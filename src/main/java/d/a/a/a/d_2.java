package d.a.a.a;

import java.io.Serializable;

public class d_2 implements Serializable {
    private final Object b;
    private final org.apache.commons.net.util.ListenerList c = new org.apache.commons.net.util.ListenerList();

    public d_2(Object source){
        this.b = source;
    }

    public int a(){
        return c.getListenerCount();
    }

    public void a(int code,String message){
        org.apache.commons.net.ProtocolCommandEvent event = new org.apache.commons.net.ProtocolCommandEvent(this.b,code,message);
        // Builds one event with the constructor's source and passes that same event to every
        // element of c.
        for (org.apache.commons.net.ProtocolCommandListener listener : (Iterable<org.apache.commons.net.ProtocolCommandListener>) (Iterable) c){
            listener.protocolReplyReceived(event);
        }
    }

    public void a(String msgId,String msg){
        // Same pattern as above, but each element receives the event through protocolCommandSent().
        org.apache.commons.net.ProtocolCommandEvent event = new org.apache.commons.net.ProtocolCommandEvent(this.b,msgId,msg);
        for (org.apache.commons.net.ProtocolCommandListener listener : (Iterable<org.apache.commons.net.ProtocolCommandListener>) (Iterable) c){
            listener.protocolCommandSent(event);
        }
    }
}
