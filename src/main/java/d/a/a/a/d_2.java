package d.a.a.a;

import java.io.Serializable;

public class d_2 implements Serializable {
    private final Object b;
    private final d.a.a.a.h.b_2 c = new d.a.a.a.h.b_2();

    public d_2(Object source){
        this.b = source;
    }

    public int a(){
        return c.a();
    }

    public void a(int code,String message){
        b_2 event = new b_2(this.b,code,message);
        // Builds one event with the constructor's source and passes that same event to every
        // element of c.
        for (c_2 listener : (Iterable<c_2>) (Iterable) c){
            listener.a(event);
        }
    }

    public void a(String msgId,String msg){
        // Same pattern as above, but each element receives the event through b().
        b_2 event = new b_2(this.b,msgId,msg);
        for (c_2 listener : (Iterable<c_2>) (Iterable) c){
            listener.b(event);
        }
    }
}
