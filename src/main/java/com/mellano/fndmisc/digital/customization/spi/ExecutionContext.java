/*
 * Holds per-call state for one invokeScripts run. It is passed to each script as its first
 * argument, points at the script currently running, and collects that run's result and error
 * reasons.
 */
package com.mellano.fndmisc.digital.customization.spi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ExecutionContext {

	private final String tag;
	private final Host host;
	private final List<D1ScriptingCustProviderAPI.Validation.Reason> errorReasons = new ArrayList<>();
	private AbstractProvider.ScriptInvokerEntry scriptInvokerEntry = null;
	/**
	 * The provider code never touches this field, so a value set by one script is still there for
	 * later scripts of the same run.
	 */
	private Object state = null;
	private Object result;

	public ExecutionContext(String tag, Host host) {
		this.tag = tag;
		this.host = host;
	}

	public Host getHost() {
		return host;
	}

	/**
	 * Needs a current script entry, since the reason records its id; err is stored by its
	 * toString.
	 */
	public void aggregateError(Object err) {
		errorReasons.add(new D1ScriptingCustProviderAPI.Validation.Reason(tag, scriptInvokerEntry.getId(), err.toString()));
	}

	public Map<String, Object> getArgs() {
		return Collections.unmodifiableMap(scriptInvokerEntry.getArgs());
	}

	public Object getState() {
		return state;
	}

	public void setState(Object state) {
		this.state = state;
	}

	public List<D1ScriptingCustProviderAPI.Validation.Reason> getErrorReasons() {
		return errorReasons;
	}

	public AbstractProvider.ScriptInvokerEntry getScriptInvokerEntry() {
		return scriptInvokerEntry;
	}

	void setScriptInvokerEntry(AbstractProvider.ScriptInvokerEntry scriptInvokerEntry) {
		this.scriptInvokerEntry = scriptInvokerEntry;
	}

	public Object getResult() {
		return result;
	}

	void setResult(Object result) {
		this.result = result;
	}
}
