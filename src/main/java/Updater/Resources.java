package Updater;

import java.util.ResourceBundle;

// The updater's texts and file names, from Updater/global.properties and Updater/urls.properties
public class Resources
{
	public static final ResourceBundle global = ResourceBundle.getBundle("Updater.global");
	public static final ResourceBundle urls = ResourceBundle.getBundle("Updater.urls");
}
