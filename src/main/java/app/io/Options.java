/*
 * Holds the trie array exactly as given; the constructor neither checks nor copies it.
 */
package app.io;

/**
 * Options encoded as a trie for BufferUtils.selectOption: each node is a scan or select count, the
 * index of the option that ends there (or -1), then its bytes and next steps.
 */
public final class Options {
    public final int[] trie;

    public Options(int[] trie) {
        this.trie = trie;
    }
}
