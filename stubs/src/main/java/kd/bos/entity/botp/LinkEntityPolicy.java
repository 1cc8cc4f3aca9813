// Stand-in for the host platform's link policy of a conversion rule: the source layout it serves.
package kd.bos.entity.botp;

public class LinkEntityPolicy {
    private final String sourceLayout;

    public LinkEntityPolicy(String sourceLayout) {
        this.sourceLayout = sourceLayout;
    }

    public String getSourceLayout() {
        return sourceLayout;
    }
}
