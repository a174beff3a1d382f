/*
 * Holds the data of one card in public, mutable fields, and turns its numeric type, colour and
 * frequency codes into German display names. Any code outside the handled cases gives "Fehler".
 */
import java.awt.Image;

/**
 * Daten einer Magickarte
 */
public class CardInfo {

    // Kartendaten wie Text, Attribute
    public int cardType;     // Karte , land
    public int color;        // Farbe ID
    public int[] stats;
    public String name;
    public String description;
    public int frequency;
    public String text;

    public Image image = null;
    public String extra;
    public int cost;
    public int quantity = 0;
    public int attack;
    public int rarity;

    /**
     * Erzeugt leere Kartendaten.
     */
    public CardInfo() {
        // The text fields start as empty strings and stats starts with six zero slots, so callers
        // can read them without null checks. The int fields start at 0, which getFrequencyName
        // maps to "Nicht bekannt" while getCardTypeName and getColorName return "Fehler".
        stats = new int[6];
        name = new String();
        description = new String();
        text = new String();
        extra = new String();
    }

    /**
     * Codes 0, 6 and 8 to 14 fall through to "Fehler", so a new card type needs its own case here;
     * for example, cardType 15 gives "Land".
     */
    String getCardTypeName() {
        switch (cardType) {
            case 1:
                return "Kreatur";
            case 2:
                return "Spontanzauber";
            case 3:
                return "Hexerei";
            case 4:
                return "Kreaturenverzauberung";
            case 5:
                return "Verzauberung";
            case 7:
                return "Bleibende-Karten-Verzauberung";
            case 15:
                return "Land";
        }
        return "Fehler";
    }

    /**
     * Gibt die lesbare Farbbezeichnung an
     */
    String getColorName() {
        // Code 10 marks a colourless card, and 0 or 6 to 9 fall through to "Fehler".
        switch (color) {
            case 1:
                return "Blau";
            case 2:
                return "Gr\u00fcn";
            case 3:
                return "Rot";
            case 4:
                return "Weiss";
            case 5:
                return "Schwarz";
            case 10:
                return "ohne Farbe";
        }
        return "Fehler";
    }

    /**
     * Gibt die lesbare Haeufigkeitsbezeichnung an
     */
    String getFrequencyName() {
        switch (frequency) {
            case 0:
                return "Nicht bekannt";
            case 1:
                return "Oft";
            case 2:
                return "Nicht oft";
            case 3:
                return "Selten";
        }
        return "Fehler";
    }
}
