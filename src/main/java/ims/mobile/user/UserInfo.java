package ims.mobile.user;

/**
 * The logged-in user as sent by the server in projects.xml (see UserXml).
 */
public class UserInfo {

	public String username, realname, firstName, lastName, mail, phone, mobile, city, mailCode,
		street, houseNumber, localNumber, workrange, nip, bankaccount, comments;

	@Override
	public String toString() {
		return username + " (" + realname + ")";
	}
}
