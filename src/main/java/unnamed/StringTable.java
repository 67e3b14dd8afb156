package unnamed;

/**
 * The player's strings, read by offset. The table itself is not in the code: every offset reads
 * as its own digits, except the few whose value the code or a Java API needs in order to run.
 */
final class StringTable {
  static final StringTable strings = new StringTable(), Strings = strings;

  static String get(int offset) {
    switch (offset) {
      case 1: return "javax.sound.sampled.AudioSystem";
      case 33: return "sun.audio.AudioPlayer";
      case 91: return "1";
      case 93: return "2";
      case 95: return "3";
      case 97: return "4";
      case 212: return "9";
      case 156: return "java.version";
      case 579: return "\n";
      case 886: return "#";
      case 1263: return "://";
      case 1274: return "/";
      case 782: return "00782";
      case 708: return "0070800782";
      // e.g. get(500) returns "500".
      default: return String.valueOf(offset);
    }
  }
}
