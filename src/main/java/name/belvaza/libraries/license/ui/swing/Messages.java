/*
 * Looks up localized strings by key in the resource bundle whose base name setBundleName stored,
 * so setBundleName has to be called before getString.
 */
package name.belvaza.libraries.license.ui.swing;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 注册窗体的本地化消息，取自默认区域的资源包。
 */
public class Messages {

    private static String bundleName;

    private Messages() {
    }

    /**
     * 设置消息资源包的名称。
     * 
     * @param name
     *            资源包的基本名称，例如“registration_window_messages”。
     */
    public static void setBundleName(String name) {
        bundleName = name;
    }

    /**
     * 读取指定键的消息。
     * 
     * @param key
     *            消息的键。
     * @return 消息；缺少该键时返回“!键!”。
     */
    public static String getString(String key) {
        try {
            return ResourceBundle.getBundle(bundleName).getString(key);
        } catch (MissingResourceException e) {
            // A missing bundle or key gives the key between exclamation marks, so a key "x" shows
            // as "!x!" instead of failing.
            return '!' + key + '!';
        }
    }
}
