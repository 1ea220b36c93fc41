// Stand-in for Bukkit's ChatColor: only the colour code translation.
package org.bukkit;

public enum ChatColor {
    ;

    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        char[] text = textToTranslate.toCharArray();
        for (int i = 0; i < text.length - 1; i++) {
            if (text[i] == altColorChar && "0123456789abcdefklmnor".indexOf(text[i + 1]) >= 0) text[i] = '\u00a7';
        }
        return new String(text);
    }
}
