package ice.setup.ssl.certificates;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Implements a user interface for the CertificateManager. Meant primarilly
 * for Java Applications.
 *
 */
public class PasswordDialog extends Dialog implements ActionListener {

	/**
	 * 
	 * Pads the areas outside of buttons/labels/textfields/etc.
	 */
	private static final int BUFFER = 7;

	TextField textField = null;
	Button okButton = null;
	Button rejectButton = null;

    /**
     * Stays null until a button is pressed.
     */
    private byte [] passwd = null;

	public PasswordDialog(Frame owner){
		super(owner);
		setModal(true);
		createSelector(owner);
	}
	public PasswordDialog(Frame owner, boolean modal ){
		super(owner, modal);
		createSelector(owner);
	}
	public PasswordDialog(Frame owner, String title) {
		super(owner, title);
		setModal(true);
		createSelector(owner);
	}
	public PasswordDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
		createSelector(owner);
	}

	private void createSelector(Frame owner) {

		// Three equal rows: prompt label, password field, buttons.
		this.setLayout(new GridLayout(3,1));

		// create the panel containing the message

		this.add(new Label("Type master password for your personal certificates"));


		// create  panel and textfield for the password
		textField = new TextField(40);
		// Masks the typed characters.
		textField.setEchoChar('*');

		this.add(textField);


		// create the panel with two "butons" for choices

		Panel choices = new Panel();

		okButton = new Button("OK");
		choices.add(okButton);
		rejectButton = new Button("Cancel");
		choices.add(rejectButton);

		this.add(choices);


		// register listeners

		okButton.addActionListener(this);
		rejectButton.addActionListener(this);
	}

	public void actionPerformed(ActionEvent e) {
		if ( e.getSource() == okButton ) {
		    // getBytes() encodes with the platform default charset, so the same password can give
		    // different bytes on other platforms.
		    passwd = textField.getText().getBytes();
		} else if ( e.getSource() == rejectButton ) {
		    // Cancel yields an empty array, not null, so callers can tell it apart from the dialog
		    // never being answered.
		    passwd = "".getBytes();
		}
		setVisible(false);
	}

	/**
	 * Prompt the user with a password dialog
	 *
	 */
	public byte [] askForPassword(){

		pack();

		// Blocks only when the dialog is modal; a non-modal dialog returns null unless a button
		// was already pressed.
		show();
		// show this dialog moddal

		return passwd;
	}

}
