/*
 * Holds the current attendant's details in static fields, so every instance and the getInstance
 * singleton read and write one shared set of values.
 */
package smart.models;

public class CheckAttendent {
	public static String Name,Mobile_No,Password,Pic_Address,vichledriven,serverId,Designation;
	public static CheckAttendent instance;
	
	/**
	 * Overwrites the shared fields for all instances, while Designation keeps whatever value it
	 * had before.
	 */
	public CheckAttendent(String acname,String mobileno,String acpassword,String pic_address,String serverId,String vichledriven) {
		this.Name=acname;
		this.Mobile_No=mobileno;
		this.Password=acpassword;
		this.Pic_Address=pic_address;
		this.vichledriven=vichledriven;
		this.serverId=serverId;
	}
	public CheckAttendent(){
		
	}
	public static String getServerId() {
		return serverId;
	}
	
	public static String getDesignation() {
		return Designation;
	}
	

	public static void setDesignation(String designation) {
		Designation = designation;
	}
	
	
	public static String getName() {
		return Name;
	}

	/**
	 * An instance setter, yet it changes the static Name seen through every object.
	 */
	public void setName(String name) {
		Name = name;
	}

	public static String getMobile_No() {
		return Mobile_No;
	}

	public static void setMobile_No(String mobile_No) {
		Mobile_No = mobile_No;
	}

	public static String getPassword() {
		return Password;
	}

	public static void setPassword(String password) {
		Password = password;
	}

	public static String getPic_Address() {
		return Pic_Address;
	}

	public static void setPic_Address(String pic_Address) {
		Pic_Address = pic_Address;
	}

	public static String getVichleDriven() {
		return vichledriven;
	}

	public void setVichleDriven(String vichledrivenn) {
		vichledriven = vichledrivenn;
	}

	/**
	 * Creates the singleton lazily on the first call; it carries no data of its own because all
	 * fields are static.
	 */
	public static CheckAttendent getInstance() {
		if (instance==null)
			instance=new CheckAttendent();
		return instance;
	}

	public static void setInstance(CheckAttendent instance) {
		CheckAttendent.instance = instance;
	}
	
	
}
