package com.zalnoren.tee.config.command.impl;

import com.zalnoren.tee.config.command.AbstractCommand;
import com.zalnoren.tee.config.command.CommandException;
import com.zalnoren.tee.config.command.CommandSession;
import com.zalnoren.tee.execution.OsgiTarget;

import org.osgi.framework.Bundle;

/**
 * A Command that uninstall an OSGi bundle.
 * 
 */
public class UninstallBundleCommand extends AbstractCommand {

	private final OsgiTarget target;
	private boolean wasInstalled;
	private boolean wasStarted;
	private String bundleLocation;
	private Bundle bundle;

	/**
	 * Bundle state is captured here, not at execution, so undo restores the bundle as it was when
	 * the command was created.
	 */
	public UninstallBundleCommand(CommandSession session, Bundle bundle) {
		target = session.getTarget();
		this.bundle = bundle;
		setCommandSession(session);

		if (bundle == null) {
			wasInstalled = false;
			wasStarted = false;
			bundleLocation = null;
			setLabel("Uninstall bundle <null>");
		}
		else {
			wasInstalled = true;
			// Only ACTIVE counts as started; a bundle in STARTING or any other state is
			// reinstalled but not restarted on undo.
			wasStarted = (bundle.getState() == Bundle.ACTIVE);
			bundleLocation = bundle.getLocation();
			setLabel("Uninstall bundle: " + bundleLocation + " ("
					+ bundle.getBundleId() + ")");
		}
	}

	protected Object doExecute() throws CommandException {
		if (wasInstalled) {
			BundleAction.UNINSTALL.perform(target.getBundleContext(), bundle);
			// The uninstalled Bundle object is dropped; undo installs a new one from the saved
			// location, which gets a new bundle id.
			bundle = null;
		}
		return bundle;
	}

	protected boolean doCanExecute() {
		return target.isHostBundleActive();
	}

	protected void doUndo() throws CommandException {
		// With a null bundle, execute and undo do nothing, so a failed lookup yields a no-op
		// command.
		if (wasInstalled) {
			bundle = BundleAction.INSTALL.perform(target.getBundleContext(),
					bundleLocation, null);
			if (wasStarted) {
				BundleAction.START.perform(target.getBundleContext(), bundle);
			}
		}
	}

	protected boolean doCanUndo() {
		return target.isHostBundleActive();
	}

	protected void doDispose() {
		bundle = null;
	}

	/**
	 * Execute an uninstall-bundle command in the specified session
	 * 
	 * @param session
	 * @param bundle
	 * @return The command result
	 * @throws CommandException
	 */
	public static Bundle execute(CommandSession session, Bundle bundle)
			throws CommandException {

		UninstallBundleCommand cmd = new UninstallBundleCommand(session, bundle);
		session.execute(cmd);
		return (Bundle) cmd.getResult();
	}

	/**
	 * Execute an uninstall-bundle command in the specified session
	 * 
	 * @param session
	 * @param id
	 * @return The command result
	 * @throws CommandException
	 */
	public static Bundle execute(CommandSession session, long id)
			throws CommandException {

		// If the lookup returns null, the command still runs and changes nothing.
		Bundle bundle = session.getTarget().findBundle(new Long(id));
		UninstallBundleCommand cmd = new UninstallBundleCommand(session, bundle);
		session.execute(cmd);
		return (Bundle) cmd.getResult();
	}

	/**
	 * Execute an uninstall-bundle command in the specified session
	 * 
	 * @param session
	 * @param location
	 * @return The command result
	 * @throws CommandException
	 */
	public static Bundle execute(CommandSession session, String location)
			throws CommandException {

		Bundle bundle = session.getTarget().findBundle(location);
		UninstallBundleCommand cmd = new UninstallBundleCommand(session, bundle);
		session.execute(cmd);
		return (Bundle) cmd.getResult();
	}
}
