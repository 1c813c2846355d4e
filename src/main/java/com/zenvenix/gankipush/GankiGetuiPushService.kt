/*
 * Subclasses the Getui PushService without adding any behavior.
 */
package com.zenvenix.gankipush

import com.igexin.sdk.PushService

class GankiGetuiPushService : PushService()
