/* Stand-in for the offerwall SDK's download task, which no registry serves. */
package b.b.a;

public class a_2 {

    private final Object tag;
    private final String path;

    public a_2(Object tag, String path) {
        this.tag = tag;
        this.path = path;
    }

    public Object r() {
        return tag;
    }

    public String P() {
        return path;
    }
}
