/*
 * Maps each classId to one parameterless action. Most branches push a route, 0x03 runs a manual
 * update check, and 0x05 to 0x07 each pop one screen.
 */
package com.telvevio.tv

import com.telvevio.tv.data.CategoryKind
import com.telvevio.tv.ui.nav.Route

/* Parameterless navigation and header actions, picked by classId. */
internal class NavActions(private val activity: MainActivity, private val classId: Int) : () -> Unit {
    override fun invoke() {
        when(classId){
            0x00 ->{ activity.nav.push(Route.Settings) }
            0x01 ->{ activity.nav.push(Route.LivePlayer) }
            0x02 ->{ activity.nav.push(Route.Sources) }
            0x03 ->{ activity.updates.check(manual = true) }
            0x04 ->{ activity.nav.push(Route.Premium) }
            0x05 ->{ activity.nav.back() }
            0x06 ->{ activity.nav.back() }
            0x07 ->{ activity.nav.back() }
            else ->{ activity.nav.push(Route.ManageCategories(CategoryKind.LIVE)) }

        }
    }

}
