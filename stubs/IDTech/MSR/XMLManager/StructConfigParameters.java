/*
 * Stand-in for the IDTech UniMag SDK's StructConfigParameters: the audio settings an
 * auto-configuration finds for a phone. The code only names it as the parameter of
 * uniMagReaderMsg.onReceiveMsgAutoConfigCompleted and never reads it, and the stand-in reader
 * never auto-configures, so it has no members.
 */
package IDTech.MSR.XMLManager;

public class StructConfigParameters {
}
