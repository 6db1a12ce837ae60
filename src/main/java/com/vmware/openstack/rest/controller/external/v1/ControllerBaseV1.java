package com.vmware.openstack.rest.controller.external.v1;

import com.vmware.openstack.rest.common.ControllerBase;

import org.springframework.web.bind.annotation.RequestMapping;

/** The external API answers under /v1. */
@RequestMapping("/v1")
public abstract class ControllerBaseV1 extends ControllerBase {
}
