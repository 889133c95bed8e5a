package ims.mobile.synchro;

/**
 * The user cancelled the synchronisation.
 */
public class SynchroCancelException extends Exception {
}
