package ice.setup.ssl.certificates;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Implements a user interface for the CertificateManager. Meant primarilly
 * for Java Application.
 *
 */
public class CertificateDialog extends Dialog implements ActionListener {

	/**
	 * 
	 * Pads the areas outside of buttons/labels/textfields/etc.
	 * Used with getInsets() to format the layout.
	 */
	private static final int BUFFER = 7;

	/**
	 * The text shows the certificate details and is read-only.
	 */
	TextArea textArea = null;
	Button okButton = null;
	Button rejectButton = null;
	Button foreverButton = null;

	/**
	 * Starts at CERT_REJECT, so the dialog yields reject if it is hidden without a button press.
	 */
	int choice = CertificateHandler.CERT_REJECT;

	public CertificateDialog(Frame owner){
		super(owner);
		setModal(true);
		createSelector(owner);
	}
	public CertificateDialog(Frame owner, boolean modal ){
		super(owner, modal);
		createSelector(owner);
	}
	public CertificateDialog(Frame owner, String title) {
		super(owner, title);
		setModal(true);
		createSelector(owner);
	}
	public CertificateDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
		createSelector(owner);
	}

	private void createSelector(Frame owner) {

		// Two equal-height rows: certificate text on top, buttons below.
		this.setLayout(new GridLayout(2,1));

		// create the panel containign the certificate text

		textArea = new TextArea(30, 40);
		textArea.setEditable(false);
		this.add(textArea);

		// create the panel with three "butons" for choices

		Panel choices = new Panel();

		okButton = new Button("Accept for this session");
		choices.add(okButton);
		foreverButton = new Button("Accept forever");
		choices.add(foreverButton);
		rejectButton = new Button("Reject");
		choices.add(rejectButton);

		this.add(choices);


		// register listeners

		okButton.addActionListener(this);
		foreverButton.addActionListener(this);
		rejectButton.addActionListener(this);
	}

	public void actionPerformed(ActionEvent e) {
		if ( e.getSource() == okButton ) {
			choice = CertificateHandler.CERT_SESSIONACCEPT;
		} else if ( e.getSource() == foreverButton ) {
			choice = CertificateHandler.CERT_ALWAYSACCEPT;
		} else if ( e.getSource() == rejectButton ) {
			choice = CertificateHandler.CERT_REJECT;
		}
		// Hiding a modal dialog lets the blocked show() in askCert return.
		setVisible(false);
	}

	/**
	 * Prompt the user with a choices box showing the certiticate data
	 * received from the server.
	 *
	 * @param certificateText	The certiticate fields to be displayed to
	 * the user.
	 *
	 * @return 	CertificateHandler.CERT_REJECT, CERT_SESSIONACCEPT or
	 *			CERT_ALWAYSACCEPT
	 */
	public int askCert(String certificateText){

		// insert the text into the text area

		textArea.setText(certificateText);

		pack();
		// Overrides the packed size with a fixed 350 by 400.
		setSize(350,400);

		// Blocks until a button hides the dialog only when the dialog is modal; a non-modal one
		// returns the current choice at once.
		show();
		// show this dialog moddal

		return choice;
	}

	public Insets getInsets() {
		// Falls back to 7 pixels on every side when the platform reports no top and left insets.
		if(super.getInsets().top == 0 && super.getInsets().left == 0) {
			return new Insets(BUFFER,BUFFER,BUFFER,BUFFER);
		}
		else return super.getInsets();
	}
	public void refreshScreen() {
		pack();
		// Offsets by a fifth of the spare space, e.g. parent 1000 wide, dialog 350: (1000 - 350) /
		// 5 = 130 pixels right of the parent's left edge.
		setLocation((getParent().getSize().width - getSize().width) / 5 + getParent().getLocationOnScreen().x,
		(getParent().getSize().height - getSize().height) / 5 + getParent().getLocationOnScreen().y);
		invalidate();
	}
}
