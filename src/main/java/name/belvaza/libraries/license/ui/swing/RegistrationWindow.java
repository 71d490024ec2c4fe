/*
 * Shows a modal Swing dialog where the user types a product key and either registers it through
 * the SwingUiService or starts an evaluation through a handler class named by the
 * hxlicense.evaluationHandler system property. initUi builds the layout and wires the listeners.
 * Each key release runs updateUi, which relabels the main button using judgeMainButtonBehavior,
 * and the same check picks the action when that button is pressed. handleSuccess and handleCancel
 * record the outcome in the successful and cancelled flags and hide the dialog, so callers read
 * isSuccessful and isCancelled after it closes. registerWithProductKey starts registration from
 * outside with a preset key.
 */
package name.belvaza.libraries.license.ui.swing;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * 基于Swing实现的标准注册窗口，实现了常见的注册窗体功能。
 */
public class RegistrationWindow extends JDialog {

    private static final long serialVersionUID = 1L;
    /**
     * The service that performs the actual registration; handleRegistrationRequest passes this
     * dialog to it together with the typed key.
     */
    private SwingUiService uiService;
    /**
     * Set only by handleCancel; handleRegistrationRequest clears it again when registration
     * succeeds.
     */
    private boolean cancelled;
    /**
     * Set only by handleSuccess and never reset, so it stays true once registration has succeeded.
     */
    private boolean successful;
    private final JPanel contentPanel = new JPanel();
    private JTextField txtProductKey;
    private JLabel lblTitle;
    private HtmlPane msgDescription;
    private JLabel lblProductKey;
    private JLabel lblBuyLink;
    private JLabel lblTryLink;
    private HtmlPane msgDirection;
    private HtmlPane msgComments;
    private JButton btnMain;

    /**
     * 构造注册窗体。
     * 
     * @param uiService
     *            用于执行注册的UI服务。
     */
    public RegistrationWindow(SwingUiService uiService) {
        this.uiService = uiService;
        initUi();
    }

    /**
     * 注册过程是否已通过取消操作终止。
     * 
     * @return true表示已终止；false表示未终止，还在进行或者是已成功完成。
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * 注册过程是否已成功完成。
     * 
     * @return true表示已成功完成；false表示未成功完成，还在进行或者是已终止。
     */
    public boolean isSuccessful() {
        return successful;
    }

    protected void initUi() {
        // Because the dialog is modal, a caller's setVisible(true) blocks until handleSuccess or
        // handleCancel hides it, after which the result flags can be read.
        setModal(true);
        setTitle(Messages.getString("RegistrationWindow.titleLabel"));
        setBounds(100, 100, 600, 400);
        getContentPane().setLayout(new BorderLayout());
        int padding = 12;
        contentPanel.setBorder(new EmptyBorder(padding, padding, padding, padding));
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        contentPanel.setLayout(new BorderLayout(5, 5));
        JPanel titlePane = new JPanel();
        contentPanel.add(titlePane, BorderLayout.NORTH);
        titlePane.setLayout(new BorderLayout(0, 0));
        lblTitle = new JLabel(Messages.getString("RegistrationWindow.titleLabel")); //$NON-NLS-1$
        Font font = lblTitle.getFont();
        // Keeps the label's font family, adds bold and scales the size by 1.8, truncated to an
        // int: a 12-point font becomes 21.
        lblTitle.setFont(new Font(font.getName(), font.getStyle() | Font.BOLD, (int) (font.getSize() * 1.8)));
        titlePane.add(lblTitle, BorderLayout.NORTH);
        msgDescription = new HtmlPane();
        msgDescription.setText(Messages.getString("RegistrationWindow.appDescription"));
        int descriptionPadding = 8;
        msgDescription.setBorder(BorderFactory.createEmptyBorder(descriptionPadding, descriptionPadding, descriptionPadding, descriptionPadding));
        titlePane.add(msgDescription);
        JPanel panel = new JPanel();
        contentPanel.add(panel, BorderLayout.CENTER);
        panel.setLayout(new BorderLayout(5, 5));
        JPanel keyPane = new JPanel();
        panel.add(keyPane, BorderLayout.NORTH);
        keyPane.setLayout(new BorderLayout(5, 5));
        lblProductKey = new JLabel(Messages.getString("RegistrationWindow.productKeyLabel"));
        keyPane.add(lblProductKey, BorderLayout.WEST);
        txtProductKey = new JTextField();
        keyPane.add(txtProductKey, BorderLayout.CENTER);
        txtProductKey.setColumns(10);
        // Reacts on key release, after the typed character is in the field, so
        // judgeMainButtonBehavior sees the new text.
        txtProductKey.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                updateUi();
            }
        });
        JPanel linkPane = new JPanel();
        linkPane.setLayout(new BoxLayout(linkPane, BoxLayout.X_AXIS));
        keyPane.add(linkPane, BorderLayout.EAST);
        lblBuyLink = new JLabel();
        createBuyLink(lblBuyLink, Messages.getString("RegistrationWindow.buyLinkText"),
                Messages.getString("RegistrationWindow.buyLinkUrl"));
        linkPane.add(lblBuyLink);
        // The try link is added only when the property key exists, whatever its value.
        if (System.getProperties().containsKey("hxlicense.evaluationHandler")) {
            JLabel lblOr = new JLabel(String.format(" %s ", Messages.getString("RegistrationWindow.wordOr")));
            linkPane.add(lblOr);
            lblTryLink = new JLabel();
            createTryLink(lblTryLink, Messages.getString("RegistrationWindow.tryLinkText"));
            linkPane.add(lblTryLink);
        }
        msgDirection = new HtmlPane();
        msgDirection.setText(Messages.getString("RegistrationWindow.registrationDirection"));
        int verticalPadding = 5;
        int horizontalPadding = 12;
        msgDirection.setBorder(BorderFactory.createEmptyBorder(verticalPadding, horizontalPadding, verticalPadding, horizontalPadding));
        panel.add(msgDirection);
        JPanel bottomPane = new JPanel();
        getContentPane().add(bottomPane, BorderLayout.SOUTH);
        bottomPane.setLayout(new BorderLayout(0, 0));
        msgComments = new HtmlPane();
        msgComments.setText(Messages.getString("RegistrationWindow.dialogComments"));
        int commentsPadding = 5;
        msgComments.setBorder(BorderFactory.createEmptyBorder(commentsPadding, commentsPadding, commentsPadding, commentsPadding));
        bottomPane.add(msgComments, BorderLayout.CENTER);
        JPanel buttonPane = new JPanel();
        bottomPane.add(buttonPane, BorderLayout.EAST);
        buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
        JButton cancelButton = new JButton(Messages.getString("RegistrationWindow.buttonCancel")); //$NON-NLS-1$
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                handleCancel();
            }
        });
        cancelButton.setMnemonic('C');
        cancelButton.setActionCommand("Cancel"); //$NON-NLS-1$
        buttonPane.add(cancelButton);
        btnMain = new JButton();
        btnMain.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Decides at click time rather than trusting the current label: an empty or blank
                // key starts an evaluation, otherwise the typed key is registered.
                switch (judgeMainButtonBehavior()) {
                case EVALUATION:
                    handleEvaluationRequest();
                    break;
                case REGISTRATION:
                    handleRegistrationRequest();
                    break;
                }
            }

        });
        btnMain.setMnemonic('R');
        btnMain.setActionCommand("Registration"); //$NON-NLS-1$
        buttonPane.add(btnMain);
        // Makes Enter trigger the main button, so Enter follows the same
        // registration-or-evaluation choice.
        getRootPane().setDefaultButton(btnMain);
        // Sets the first label; the field starts empty, so the button initially reads as the
        // evaluation action.
        updateUi();
    }

    /**
     * Relabels the main button using the same rule the button's click handler uses, so the label
     * matches what a click will do.
     */
    protected void updateUi() {
        switch (judgeMainButtonBehavior()) {
        case EVALUATION:
            btnMain.setText(Messages.getString("RegistrationWindow.buttonEvaluation"));
            break;
        case REGISTRATION:
            btnMain.setText(Messages.getString("RegistrationWindow.buttonRegistration"));
            break;
        }
    }

    private enum MainButtonBehavior {
        REGISTRATION, EVALUATION
    }

    /**
     * Trims before testing: "   " counts as empty and yields EVALUATION, while " AB-12 " yields
     * REGISTRATION.
     */
    private MainButtonBehavior judgeMainButtonBehavior() {
        MainButtonBehavior behavior = null;
        if (txtProductKey.getText().trim().isEmpty())
            behavior = MainButtonBehavior.EVALUATION;
        else
            behavior = MainButtonBehavior.REGISTRATION;
        return behavior;
    }

    private void createBuyLink(JLabel comp, String text, final String url) {
        // The HTML anchor only makes the label look like a link; the click listener below does the
        // opening.
        comp.setText(String.format("<html><a href=\"%s\">%s</a></html>", url, text));
        comp.setCursor(new Cursor(Cursor.HAND_CURSOR));
        comp.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                try {
                    // Opens the URL in the system browser; a malformed URL or a failure to launch
                    // is only printed, and the user sees nothing.
                    Desktop.getDesktop().browse(new URI(url));
                } catch (URISyntaxException | IOException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private void createTryLink(JLabel comp, String text) {
        // The "#" target is just for appearance; clicks go to handleEvaluationRequest.
        comp.setText(String.format("<html><a href=\"#\">%s</a></html>", text));
        comp.setCursor(new Cursor(Cursor.HAND_CURSOR));
        comp.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                handleEvaluationRequest();
            }
        });
    }

    protected void handleRegistrationRequest() {
        // Passes the raw, untrimmed text, even though the button choice was made on the trimmed
        // text.
        String productKey = txtProductKey.getText();
        try {
            // Any exception thrown here skips the two success lines below, so the flags change
            // only on a normal return.
            uiService.executeRegistration(this, productKey);
            cancelled = false;
            handleSuccess();
        } catch (InvocationTargetException ex) {
            handleError(ex);
        } catch (InterruptedException ex) {
            // An interrupted registration is handled as a cancellation, which sets cancelled and
            // closes the dialog.
            handleCancel(ex);
        } catch (RuntimeException ex) {
            // Wraps unexpected runtime failures with a localized message, so handleError shows
            // that message and prints the original as the cause.
            handleError(new RuntimeException(Messages.getString("RegistrationWindow.msgUnexpectedError"), ex));
        }
    }

    protected void handleEvaluationRequest() {
        try {
            String handlerName = System.getProperty("hxlicense.evaluationHandler");
            // Loads the handler class through this class's own class loader, then creates it with
            // its no-argument constructor.
            ClassLoader cl = getClass().getClassLoader();
            @SuppressWarnings("unchecked")
            Class<? extends IEvaluationHandler> handler = (Class<? extends IEvaluationHandler>) cl
                    .loadClass(handlerName);
            IEvaluationHandler instance = handler.newInstance();
            // Defers the handler to a later event-thread turn, so the current click finishes
            // first; exceptions the handler throws are shown to the user through handleError.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    try {
                        instance.run(RegistrationWindow.this);
                    } catch (Throwable ex) {
                        handleError(ex);
                    }
                }
            });
        } catch (Throwable ex) {
            // Failures while loading or creating the handler are only printed; no message reaches
            // the user.
            ex.printStackTrace();
        }
    }

    protected void handleError(Throwable ex) {
        // Prints only the cause's stack trace; an exception without a cause is shown but never
        // printed.
        if (ex.getCause() != null)
            ex.getCause().printStackTrace();
        // The localized message is used as a format pattern with the exception message as its
        // argument; the dialog stays open so the user can try again.
        String msg = String.format(Messages.getString("RegistrationWindow.msgRegistrationFailed"), ex.getMessage());
        JOptionPane.showMessageDialog(this, msg, "Oops...", JOptionPane.ERROR_MESSAGE);
    }

    protected void handleCancel() {
        // A user-initiated cancel goes through the same path as an interrupted registration, with
        // a synthetic exception carrying a localized message.
        handleCancel(new Exception(Messages.getString("RegistrationWindow.msgUserCancellation")));
    }

    protected void handleCancel(Throwable ex) {
        cancelled = true;
        ex.printStackTrace();
        // Hiding the dialog returns control to the code that showed it, which can then check
        // isCancelled.
        setVisible(false);
    }

    protected void handleSuccess() {
        successful = true;
        setVisible(false);
    }

    /**
     * 自动通过指定的产品密钥启动注册。
     * 
     * @param productKey
     *            用户指定的产品密钥。
     */
    public void registerWithProductKey(final String productKey) {
        // Runs on the event thread because it changes a Swing component and may open dialogs; the
        // key is filled in first so handleRegistrationRequest reads it from the field.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                txtProductKey.setText(productKey);
                handleRegistrationRequest();
            }
        });
    }
}
