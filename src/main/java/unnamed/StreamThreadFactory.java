package unnamed;

/**
 * Makes backend 1's stream thread. The Java Sound classes stay in LinePump, so vxmPlayer still
 * loads where they are absent.
 */
final class StreamThreadFactory {
  static StreamThreadBase create() throws Exception {
    return new LinePump();
  }
}
