import java.io.DataInputStream;
import java.io.InputStream;

/** Holds the currently loaded table of localized text. */
public final class TextResources {
  public static TextResources instance = new TextResources();
  public static String[] texts;

  public TextResources() {
    instance = this;
  }

  /** Read in table of localized text.
   * @param path  filename of table of text to load.
   * @return number of localized text items read. */
  public static final int loadTable(String path) throws Exception {
    texts = null;
    texts = readStrings(path);
    return texts.length;
  }

  /** Read a table into a string array.
   * Format:    <int count> <UTF string 1> <UTF string 2> <...> */
  public static final String[] readStrings (String path) throws Exception {
    InputStream istream = instance.getClass().getResourceAsStream(path);
    DataInputStream in = new DataInputStream(istream);
    String[] strings = new String[in.readInt()];
    for(int i = 0; i < strings.length; i++)
      strings[i] = in.readUTF();
    in.close();
    return(strings);
  }

  /** Get text  Text MUST be without embedded parameter(s).
   *  @param  index  index in text file. */
  public static final String getText (int index) {
    if(index < texts.length)
      return(texts[index]);
    else
      return("No text: " + index);
  }

  /** Get text with embedded parameter(s).
   *  Each occurrence of %U is replaced, in order, by the next argument.
   *  @param  index  index in text file
   *  @param  args   values for the embedded parameters */
  public static final String formatText (int index, String[] args) {
    String text = getText(index);
    if(args.length == 1)
      text = replaceFirst(text, "%U", args[0]);
    else
      for(int i = 0; i < args.length; i++) {
        text = replaceFirst(text, "%U", args[i]);
      }
    return(text);
  }

  /** Replace the first occurrence of a string with another.
   *  NOTE: Throws NullpointerException if original or target is null. */
  public static final String replaceFirst (String original, String target, String replacement) {
    StringBuffer result = null;
    int i = original.indexOf(target);
    if(i != -1)
      result = new StringBuffer(original.substring(0,i)).append(replacement)
                                                        .append(original.substring(i + target.length()));
    else
      return(original);
    return(result.toString());
  }
}
