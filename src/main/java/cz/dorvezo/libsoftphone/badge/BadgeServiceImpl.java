/*
 * Implements BadgeService as a service with no extra members. Its acquireDependencies resolves
 * nothing from the resolver.
 */
package cz.dorvezo.libsoftphone.badge;

import cz.dorvezo.ali.sm.ServiceImpl;
import cz.dorvezo.ali.sm.ServiceResolver;
import cz.dorvezo.libsoftphone.support.SDKServices;

public class BadgeServiceImpl extends ServiceImpl<SDKServices.Service> implements BadgeService {
	@Override
	public void acquireDependencies(ServiceResolver<SDKServices.Service> resolver) {
	}

}
