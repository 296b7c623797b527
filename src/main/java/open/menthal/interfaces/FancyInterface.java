/*
 * Contract through which a caller asks an implementer to redraw its view for the graph selected by
 * an integer.
 */
package open.menthal.interfaces;

public interface FancyInterface {
    public void refreshView(int graphToShow);
}
