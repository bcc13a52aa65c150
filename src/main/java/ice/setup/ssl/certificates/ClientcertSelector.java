package ice.setup.ssl.certificates;

import ice.cert.X509Certificate;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Implements a user interface for the CertificateManager. Meant primarilly
 * for Java Application.
 *
 */
public class ClientcertSelector extends Dialog implements ActionListener {

	/**
	 * 
	 * Pads the areas outside of buttons/labels/textfields/etc.
	 * Used with getInsets() to format the layout.
	 */
	private static final int BUFFER = 7;

	/**
	 * Single-selection list of certificate subjects, indexed like the array passed to selectCert.
	 */
	List certlist = null;
	Button okButton = null;
	Button cancelButton = null;
	Button foreverButton = null;
	/**
	 * Never reset, so once "Always sign" is pressed useForever stays true for this dialog.
	 */
	boolean forever = false;
	/**
	 * -1 means nothing chosen; Cancel restores it.
	 */
	int certNum = -1;


	public ClientcertSelector(Frame owner){
		super(owner);
		setModal(true);
		createSelector(owner);
	}
	public ClientcertSelector(Frame owner, boolean modal ){
		super(owner, modal);
		createSelector(owner);
	}
	public ClientcertSelector(Frame owner, String title) {
		super(owner, title);
		setModal(true);
		createSelector(owner);
	}
	public ClientcertSelector(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
		createSelector(owner);
	}

	private void createSelector(Frame owner) {

		// Three equal rows: label, certificate list, buttons.
		this.setLayout(new GridLayout(3,1));

		// create the label and the list of certificates
		this.add(new Label("Select a cerificate"));

		certlist = new List(10);
		certlist.setMultipleMode(false);
		this.add(certlist);

		// create the panel with three "butons" for choices

		Panel choices = new Panel();

		okButton = new Button("Sign");
		choices.add(okButton);
		foreverButton = new Button("Always sign");
		choices.add(foreverButton);
		cancelButton = new Button("Cancel");
		choices.add(cancelButton);

		this.add(choices);


		// register listeners

		okButton.addActionListener(this);
		foreverButton.addActionListener(this);
		cancelButton.addActionListener(this);
	}

	public void actionPerformed(ActionEvent e) {
		if ( e.getSource() == okButton )
		{
			// getSelectedIndex gives -1 when no row is selected, which selectCert turns into null.
			certNum = certlist.getSelectedIndex();
		}
		else if ( e.getSource() == foreverButton )
		{
			certNum = certlist.getSelectedIndex();
			forever = true;
		}
		else if ( e.getSource() == cancelButton ) certNum = -1;
		setVisible(false);
	}

	public boolean useForever()
	{
		return forever;
	}

	/**
	 * Prompt the user to select one of the given client certificates.
	 *
	 * @param certs	The certificates to choose from.
	 *
	 * @return 	The selected certificate, or null if none was selected.
	 */
	public X509Certificate selectCert(X509Certificate[] certs){

		// fill the list with the certificate subjects

		certlist.removeAll();
		int i = 0;
		for (i = 0; i < certs.length;i++)
		{
			String subject = certs[i].getSubjectDN().getName();
			certlist.add(subject);
		}
		// Preselects the first row whenever the list is non-empty, so Sign without a click uses
		// certs[0].
		if ( i >= 1 ) certlist.select(0);

		pack();
		// Overrides the packed size with a fixed 300 by 200.
		setSize(300, 200);

		// Blocks only when the dialog is modal; otherwise the current certNum is used at once.
		show();
		// show this dialog moddal

		if ( certNum >= 0 && certNum < certs.length ) return certs[certNum];
		else return null;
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
		// Offsets by a fifth of the spare space, e.g. parent 800 wide, dialog 300: (800 - 300) / 5
		// = 100 pixels.
		setLocation((getParent().getSize().width - getSize().width) / 5 + getParent().getLocationOnScreen().x,
		(getParent().getSize().height - getSize().height) / 5 + getParent().getLocationOnScreen().y);
		invalidate();
	}
}
