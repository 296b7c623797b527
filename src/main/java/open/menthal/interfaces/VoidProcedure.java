/*
 * No-argument callback with no result; callers run apply purely for its side effects.
 */
package open.menthal.interfaces;

public interface VoidProcedure {
    void apply();
}
