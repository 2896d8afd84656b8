// Stand-in: the app hides some strings behind decode(long); they are not decoded here, each
// comes out as its id in text.
package unnamed;

public final class StringCrypt {
    /**
     * Returns the id as decimal text: 42 gives "42".
     */
    public static String decode(long id) {
        return Long.toString(id);
    }
}
