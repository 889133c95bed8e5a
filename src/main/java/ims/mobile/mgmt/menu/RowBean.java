package ims.mobile.mgmt.menu;

/**
 * One row of the main menu: icon resource, title, short hint and a longer description.
 */
public class RowBean {

	public int icon;
	public String title;
	public String smallTxt;
	public String txt;

	public RowBean(int icon, String title, String smallTxt, String txt) {
		this.icon = icon;
		this.title = title;
		this.smallTxt = smallTxt;
		this.txt = txt;
	}
}
