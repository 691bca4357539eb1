/*
 * Reports rewarded-video outcomes: a reward after a full watch, or an early close.
 */
package com.calvetec.sound

interface AdManagerCallback {

    fun userEarnedReward()
    fun userRewardedAdClosed()

}
