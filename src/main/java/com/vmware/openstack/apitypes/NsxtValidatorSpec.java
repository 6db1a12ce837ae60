/*
 * The same host and credentials as NsxvValidatorSpec, used by validateNSXT.
 */
package com.vmware.openstack.apitypes;

public class NsxtValidatorSpec extends NsxvValidatorSpec {
}
