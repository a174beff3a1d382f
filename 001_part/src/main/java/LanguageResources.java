import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.Vector;

/**
 * Strings read from one language file. A string's index is its position among the file's
 * non-empty, non-comment lines, so inserting a line shifts all later indices.
 */
public class LanguageResources {

    // internal fields
    private boolean loaded = false;
    // The loaded strings as read from the file
    private String[] resourceStrings;


    /**
     * Get localized language resources.
     * @param fallback a resource name without '.lang'
     * @param index number of the language
     * @throws FileNotFoundException if no matching language file is found
     */
    public LanguageResources(String fallback, int index)
            throws FileNotFoundException {
        URL url = null;
        try {
            // Lookup order under langres/, relative to this class: name_index.lang, then
            // name_1.lang, then name.lang. The first one found wins.
            url = this.getClass().getResource("langres/" + fallback + "_" + index + ".lang");
        }
        catch (Exception ignore) {
        }

        if (url == null) {
            try {
                url = this.getClass().getResource("langres/" + fallback + "_1.lang");
            }
            catch (Exception ignore) {
            }

            if (url == null) {
                try {
                    url = this.getClass().getResource("langres/" + fallback + ".lang");
                }
                catch (Exception ignore) {
                }

                if (url == null) {
                    throw new FileNotFoundException(fallback + ".lang");
                }
            }
        }

        try {
            // A file that was found but cannot be opened also ends in FileNotFoundException. The
            // result of loadStrings is ignored; if loading fails, getCount returns 0.
            loadStrings(url.openStream());
        }
        catch (IOException e) {
            throw new FileNotFoundException(fallback + ".lang");
        }
    }


    /**
     * Get the number of strings read from the language file.
     */
    public int getCount() {
        return (resourceStrings == null) ? 0 : resourceStrings.length;
    }

    public String[] getStrings() {
        return resourceStrings;
    }

    /**
     * Get the indexth String in the language file.
     * @param index index, 0 upto getCount() - 1
     */
    public String getString(int index) {
        // An index out of range gives an empty string.
        return (index >= 0 && index < resourceStrings.length)
                ? resourceStrings[index]
                : "";
    }


    /**
     * Lädt alle Text-Zeilen aus dem angegebenen Stream.
     * @return Ob die Texte erfolgreich geladen wurden
     */
    private boolean loadStrings(InputStream in) {
        Vector textVector = new Vector();
        try {
            // Reads with the platform default charset.
            InputStreamReader reader = new InputStreamReader(in);
            StringWriter buffer = new StringWriter();
            while (true) {
                int c = reader.read();
                // Ein Zeilenende oder EOF
                if (c == '\n' || c < 0) {
                    // Also runs at EOF, so a last line without a newline is kept. '#' marks a
                    // comment only as the very first character.
                    String text = buffer.toString();
                    // Puffer neu anlegen
                    buffer.close();
                    buffer = new StringWriter();
                    // Leere Zeilen und Kommentare überspringen
                    if (text.length() != 0 && text.indexOf('#') != 0) {
                        // Nur den Text nach dem Gleichheitszeichen behalten
                        int equalIndex = text.indexOf('=');
                        // Only the first '=' splits the line, so "a=b=c" gives "b=c". A line
                        // without '=' is kept whole.
                        if (equalIndex >= 0) {
                            text = text.substring(equalIndex + 1);
                        }
                        // Alle '\n' suchen - als ein '\' und ein 'n' geschrieben
                        int backslashNIndex;
                        do {
                            // Each literal backslash followed by n becomes a real newline, so one
                            // value can span several lines.
                            backslashNIndex = text.indexOf("\\n");
                            // Gefunden?
                            if (backslashNIndex >= 0) {
                                text = text.substring(0, backslashNIndex) + '\n' + text.substring(backslashNIndex + 2);
                            }
                        } while (backslashNIndex >= 0);
                        textVector.addElement(text);
                    }
                }
                // Alle Zeichen außer '\r' in den Puffer schreiben
                else if (c != '\r') {
                    // Dropping '\r' makes CRLF files read like LF files. A line holding only "\r"
                    // counts as empty and is skipped.
                    buffer.write(c);
                }
                // EOF?
                if (c < 0) {
                    // The break comes after the EOF line is handled, so the last line is stored
                    // first.
                    break;
                }
            }
            buffer.close();
            // Nun in den String-Array kopieren
            resourceStrings = new String[textVector.size()];
            textVector.copyInto(resourceStrings);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }
}
