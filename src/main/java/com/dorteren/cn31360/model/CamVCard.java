package com.dorteren.cn31360.model;

import info.ineighborhood.cardme.engine.VCardEngine;
import info.ineighborhood.cardme.io.CompatibilityMode;
import info.ineighborhood.cardme.vcard.VCard;
import info.ineighborhood.cardme.vcard.features.AddressFeature;
import info.ineighborhood.cardme.vcard.features.EmailFeature;
import info.ineighborhood.cardme.vcard.features.TelephoneFeature;
import info.ineighborhood.cardme.vcard.types.parameters.TelephoneParameterType;

import java.io.IOException;
import java.util.Iterator;

/**Parses a vCard string; read the fields with getName, getTelephone, getEmail and the other getters*/
public class CamVCard {
	/**
	 * Every field starts as an empty string, so a getter returns "" for anything the card lacks or
	 * that parsing never reached.
	 */
	private String name = "";
	private String telephone = "";
	private String fax = "";
	private String email = "";
	private String address = "";
	private String org = "";
	
	//Construct
	public CamVCard(String vcard){
		// To use this package, first create an engine:
		VCardEngine vcardEngine = new VCardEngine();
		// Next, set which compatibility mode you wish to use (RFC2426)
		vcardEngine.setCompatibilityMode(CompatibilityMode.RFC2426);
		try {
			// Then you can parse a RFC2426 compatible vCard...
			VCard vcard1 = vcardEngine.parse(vcard);
			
			//Get the name of this contact
			if(vcard1.getFormattedName()!=null){
				// The formatted name wins. Otherwise family and given names are joined with no
				// separator: family "Smith" and given "Anna" give "SmithAnna".
				name = vcard1.getFormattedName().getFormattedName();
			}else if(vcard1.getName()!=null){
				if(vcard1.getName().hasFamilyName())
					name = vcard1.getName().getFamilyName();
				if(vcard1.getName().hasGivenName())
					name += vcard1.getName().getGivenName();
			}
			
			//Then get the first telephone number and the first fax number of this contact
			if(vcard1.hasTelephoneNumbers()){
				TelephoneFeature tf;
				@SuppressWarnings("unchecked")
				Iterator<TelephoneFeature> I = vcard1.getTelephoneNumbers();
				// Numbers tagged FAX go to fax and all others to telephone. The empty checks keep
				// the first of each kind and ignore later ones.
				while(I.hasNext()){
					tf = I.next();
					if(tf.containsTelephoneParameterType(TelephoneParameterType.FAX)){
						if(fax.equals(""))
							fax = tf.getTelephone();
					}else{
						if(telephone.equals(""))
							telephone = tf.getTelephone();
					}
				}
			}
			
			//Then get the first email of this contact
			if(vcard1.hasEmails()){
				EmailFeature emf = (EmailFeature) vcard1.getEmails().next();
				email = emf.getEmail();
			}
			
			//Then get the fisrt address 
			if(vcard1.hasAddresses()){
				AddressFeature af = (AddressFeature) vcard1.getAddresses().next();
				// Country, region, locality and street are joined in that order with no separator,
				// and absent parts are skipped.
				if(af.hasCountryName())
					address = af.getCountryName();
				if(af.hasRegion())
					address += af.getRegion();
				if(af.hasLocality())
					address += af.getLocality();
				if(af.hasStreetAddress())
					address += af.getStreetAddress();
			}
			
			//Then get the fisrt organisation
			if(vcard1.hasOrganizations())
				org =(String) vcard1.getOrganizations().getOrganizations().next();
		} catch (IOException e) {
			// The IOException is only printed. Fields set before the failure keep their values,
			// and the rest stay empty.
			e.printStackTrace();
		}
	}
	
	public String getName() {
		return name;
	}
	public String getTelephone() {
		return telephone;
	}
	public String getFax() {
		return fax;
	}
	public String getEmail() {
		return email;
	}
	
	public String getAddress() {
		return address;
	}
	public String getOrg() {
		return org;
	}	
	
}
