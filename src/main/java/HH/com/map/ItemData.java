/*
 * Holds one item's name, level, quality, icon, description and stat fields as public values. Two
 * parsers turn a numeric string into an int, falling back to 33 or 39 when the string is null or
 * empty; non-numeric text throws NumberFormatException.
 */
package HH.com.map;

public final class ItemData {
    public int slotA = -1;
    public int slotB = -1;

    public String name;
    public int level;
    public int quality;
    public String iconName;
    public String description;

    public int durability;
    public int attackBonus;
    public int hpBonus;
    public int defenseBonus;
    public int speedBonus;
    public String comment;
    public char symbol;
    public int price;

    static int parseIntOr33(String value) {
        int parsedValue = 33;
        if ((value != null) && (!("".equals(value)))) { parsedValue = Integer.parseInt(value);}
        return parsedValue;
    }

    static int parseIntOr39(String value) {
        int parsedValue = 39;
        if ((value != null) && (!("".equals(value)))) { parsedValue = Integer.parseInt(value);}
        return parsedValue;
    }
}
