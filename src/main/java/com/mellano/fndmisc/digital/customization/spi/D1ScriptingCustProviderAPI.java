package com.mellano.fndmisc.digital.customization.spi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * Groups the contracts of the three provider operations, Mapping, Validation and Call, together
 * with the Jackson-annotated data types they exchange.
 */
public class D1ScriptingCustProviderAPI {

	public interface Mapping {

		/**
		 * Input to the mapping provider interface function
		 */
		final class MappingInput {
			@JsonProperty
			Object left;
			@JsonProperty
			Object right;
			@JsonProperty
			MappingPolicy policy;

			public MappingInput() {
			}

			/**
			 * The policy name must match an enum constant exactly, such as COPY_IF_ABSENT; any
			 * other name makes valueOf throw.
			 */
			public MappingInput(Object left, Object right, String policy) {
				this.left = left;
				this.right = right;
				this.policy = MappingPolicy.valueOf(policy);
			}

			public void setLeft(Object left) {
				this.left = left;
			}

			public void setRight(Object right) {
				this.right = right;
			}

			public Object getLeft() {
				return left;
			}

			public Object getRight() {
				return right;
			}

			public MappingPolicy getPolicy() {
				return policy;
			}

			public void setPolicy(MappingPolicy policy) {
				this.policy = policy;
			}
		}

		/**
		 * In the default mapping, COPY_IF_ABSENT carries the left extension field into right, and
		 * NOOP_IF_ABSENT returns right unchanged.
		 */
		enum MappingPolicy {
			COPY_IF_ABSENT, NOOP_IF_ABSENT

		}

		Object map(MappingInput mappingInput);

		boolean isFullCopy();

		boolean isUseFullTarget();

		String getExtensionsFieldName();

		String getSwaggerPath();

		String getSwaggerCustomField();

		/**
		 * The shown implementations return true only for non-default instances, which run custom
		 * scripts.
		 */
		boolean exists();

	}

	public interface Validation {

		/**
		 * A single error reported while running a script
		 */
		public class Reason {
			@JsonProperty
			private final String tag;
			@JsonProperty
			private final String scriptId;
			@JsonProperty
			private final String message;

			@JsonCreator
			Reason(@JsonProperty("tag") String tag, @JsonProperty("scriptId") String scriptId, @JsonProperty("message") String message) {
				this.tag = tag;
				this.scriptId = scriptId;
				this.message = message;
			}

			public String getTag() {
				return tag;
			}

			public String getScriptId() {
				return scriptId;
			}

			public String getMessage() {
				return message;
			}

			@Override
			public String toString() {
				// Renders as tag::scriptId: message, for example op::s1: failed.
				return String.format("%s::%s: %s", tag, scriptId, message);
			}
		}

		public class ValidateResponse {
			@JsonProperty
			private List<Reason> errorReasons;

			@JsonCreator
			public ValidateResponse() {
			}

			@JsonCreator
			public ValidateResponse(@JsonProperty("errorReasons") List<Reason> errorReasons) {
				// Wraps the given list in a read-only view so callers cannot add reasons;
				// Collections.unmodifiableList does not accept a null list.
				this.errorReasons = Collections.unmodifiableList(errorReasons);
			}

			public List<Reason> getErrorReasons() {
				return errorReasons;
			}

			/**
			 * No reasons, whether the list is null or empty, counts as success.
			 */
			public boolean isSuccess() {
				return errorReasons == null || errorReasons.isEmpty();
			}
		}

		ValidateResponse validate(Object request);

		boolean exists();

	}

	public interface Call {

		Object call(List<Object> request);

		boolean exists();

	}

}
