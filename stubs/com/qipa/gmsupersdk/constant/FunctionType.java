package com.qipa.gmsupersdk.constant;

/**
 * Stand-in for the outside store SDK's store kinds.
 */
public enum FunctionType {
	GMStore, ResourcesStore, SuperDiscount
}
