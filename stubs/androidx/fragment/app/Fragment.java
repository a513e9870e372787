// Stand-in for androidx.fragment.app.Fragment: the real AAR needs many further jars, and here it is only a type.
package androidx.fragment.app;

/**
 * The androidx fragment a login can be started from; nothing is called on it.
 */
public class Fragment {
}
