package name.belvaza.libraries.license.ui.swing;

import javax.swing.JEditorPane;
import javax.swing.UIManager;

/**
 * 只读的HTML文本面板，外观与对话框一致。
 */
public class HtmlPane extends JEditorPane {

    private static final long serialVersionUID = 1L;

    /**
     * 构造HTML文本面板，setText的内容按HTML显示。
     */
    public HtmlPane() {
        setContentType("text/html"); //$NON-NLS-1$
        setEditable(false);
        setOpaque(false);
        // Render with the dialog's label font and colour instead of the HTML defaults.
        putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        setFont(UIManager.getFont("Label.font")); //$NON-NLS-1$
        setForeground(UIManager.getColor("Label.foreground")); //$NON-NLS-1$
    }
}
