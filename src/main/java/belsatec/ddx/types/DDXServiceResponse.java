/*
 * Holds the outcome of one service call: error code, message and details, the method called, the
 * HTTP status, success and cancel flags, a single case or a case-info set, and a practice id.
 * Instances are made only through builder(). Callers chain with-methods and finish with build(),
 * which copies every builder field into a new response. Any field the builder never sets keeps
 * Java's default (0, false or null). Setters let a caller change a response after it is built.
 */
package belsatec.ddx.types;

import java.io.Serializable;

import belsatec.ddx.CCase;
import belsatec.ddx.CaseInfoXML;

public class DDXServiceResponse implements Serializable {

	/**
	 * Fixed serialization version; changing it makes responses serialized under the old value
	 * unreadable.
	 */
	private static final long serialVersionUID = -1987724122970318892L;

	private int errorCode;
	private String errorMessage;
	private String errorDetails;
	private String serviceMethod;
	private int httpStatus;
	private boolean requestSuccess;
	private boolean requestCanceled;
	private CCase responseCase;
	/**
	 * Transient, so Java serialization skips this field and a deserialized response has null here
	 * even if a value was set before.
	 */
	private transient CaseInfoXML responseCases;
	private String practiceId;

	/**
	 * Private, so responses come only from Builder.build(); each field is copied once, so later
	 * calls on the same builder do not alter this response.
	 */
	private DDXServiceResponse(Builder builder) {
		errorCode = builder.errorCode;
		errorMessage = builder.errorMessage;
		errorDetails = builder.errorDetails;
		serviceMethod = builder.serviceMethod;
		httpStatus = builder.httpStatus;
		requestSuccess = builder.requestSuccess;
		requestCanceled = builder.requestCanceled;
		responseCase = builder.responseCase;
		responseCases = builder.responseCases;
		practiceId = builder.practiceId;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorDetails() {
		return errorDetails;
	}

	public void setErrorDetails(String errorDetails) {
		this.errorDetails = errorDetails;
	}
	
	public String getServiceMethod() {
		return serviceMethod;
	}

	public void setServiceMethod(String serviceMethod) {
		this.serviceMethod = serviceMethod;
	}
	
	public int getHttpStatus() {
		return httpStatus;
	}

	public void setHttpStatus(int httpStatus) {
		this.httpStatus = httpStatus;
	}

	public boolean getRequestSuccess() {
		return requestSuccess;
	}

	public void setRequestSuccess(boolean requestSuccess) {
		this.requestSuccess = requestSuccess;
	}
	
	public boolean getRequestCanceled() {
		return requestCanceled;
	}

	public void setRequestCanceled(boolean requestCanceled) {
		this.requestCanceled = requestCanceled;
	}

	public CCase getResponseCase() {
		return responseCase;
	}

	public void setResponseCase(CCase responseCase) {
		this.responseCase = responseCase;
	}

	public CaseInfoXML getResponseCases() {
		return responseCases;
	}

	public void setResponseCases(CaseInfoXML responseCases) {
		this.responseCases = responseCases;
	}

	public String getPracticeId() {
		return practiceId;
	}

	public void setPracticeId(String practiceId) {
		this.practiceId = practiceId;
	}

	/**
	 * Returns a fresh builder whose fields all start at their defaults.
	 */
	public static Builder builder() {
		return new Builder();
	}
	/**
	 * Mutable builder; each with-method stores one value and returns the same builder so calls can
	 * be chained in any order, and setting a field twice keeps the last value.
	 */
	public static final class Builder {
		private int errorCode;
		private String errorMessage;
		private String errorDetails;
		private String serviceMethod;
		private int httpStatus;
		private boolean requestSuccess;
		private boolean requestCanceled;
		private CCase responseCase;
		private CaseInfoXML responseCases;
		private String practiceId;

		private Builder() {
		}
		
		public Builder withErrorCode(int errorCode) {
			this.errorCode = errorCode;
			return this;
		}
		
		public Builder withErrorMessage(String errorMessage) {
			this.errorMessage = errorMessage;
			return this;
		}

		public Builder withErrorDetails(String errorDetails) {
			this.errorDetails = errorDetails;
			return this;
		}
		
		public Builder withServiceMethod(String serviceMethod) {
			this.serviceMethod = serviceMethod;
			return this;
		}

		public Builder withHttpStatus(int httpStatus) {
			this.httpStatus = httpStatus;
			return this;
		}

		public Builder withRequestSuccess(boolean requestSuccess) {
			this.requestSuccess = requestSuccess;
			return this;
		}

		public Builder withRequestCanceled(boolean requestCanceled) {
			this.requestCanceled = requestCanceled;
			return this;
		}
		
		public Builder withResponseCase(CCase responseCase) {
			this.responseCase = responseCase;
			return this;
		}

		public Builder withResponseCases(CaseInfoXML responseCases) {
			this.responseCases = responseCases;
			return this;
		}

		public Builder withPracticeId(String practiceId) {
			this.practiceId = practiceId;
			return this;
		}

		/**
		 * May be called more than once; each call gives a separate response with the builder's
		 * current values, sharing the same CCase and CaseInfoXML references.
		 */
		public DDXServiceResponse build() {
			return new DDXServiceResponse(this);
		}
	}
}
