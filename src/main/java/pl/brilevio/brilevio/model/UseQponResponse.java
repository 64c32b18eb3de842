/*
 * Holds the outcome of redeeming a qpon: a validity flag and an optional redemption code, both
 * marked @Expose so a Gson instance limited to exposed fields still reads and writes them. Static
 * factories build the three shapes used: valid without a code, valid with a code, and invalid.
 */
package pl.brilevio.brilevio.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class UseQponResponse implements Serializable {
	@Expose
	private boolean valid;
	@Expose	
	private String redemptionCode;
	

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public String getRedemptionCode() {
		return redemptionCode;
	}

	public void setRedemptionCode(String redemptionCode) {
		this.redemptionCode = redemptionCode;
	}

	public static UseQponResponse getValidResponse() {
		UseQponResponse response = new UseQponResponse();
		response.setValid(true);
		return response;
	}


	public static UseQponResponse getValidResponse(String oneTimeCode) {
		UseQponResponse response = new UseQponResponse();
		response.setValid(true);
		response.setRedemptionCode(oneTimeCode);
		return response;
	}
	
	/**
	 * Leaves redemptionCode null, so toString prints it as null.
	 */
	public static UseQponResponse getInvalidResponse() {
		UseQponResponse response = new UseQponResponse();
		response.setValid(false);
		return response;
	}
	
	@Override
	public String toString() {
		return "Valid: " + this.valid + ", redemptionCode: " + this.redemptionCode;
	}
}
