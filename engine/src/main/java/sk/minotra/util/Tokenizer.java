/*
 * Splits text on the whole delimiter string, not on its separate characters, and hands out the
 * tokens one at a time.
 */
package sk.minotra.util;

public final class Tokenizer
{
  private String curText;
  private String delim;

  public Tokenizer(String text, String delimiters)
  {
    curText = text;
    delim = delimiters;
  }

  public final boolean hasMore()
  {
    return (curText != null);
  }

  public final String nextToken()
  {
    String token;
    // Adjacent delimiters give an empty token, so "a,,b" split on "," yields "a", "", "b".
    int index = curText.indexOf(delim);
    if (index != -1)
    {
      token = curText.substring(0, index);
      curText = curText.substring(index + delim.length());
    }
    else
    {
      // last token
      token = curText;
      // Nulling the remainder makes hasMore return false, which ends iteration after this last
      // token.
      curText = null;
    }
    return token;
  }
}
