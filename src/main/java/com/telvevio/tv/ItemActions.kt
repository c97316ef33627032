/*
 * Each classId selects one branch that casts the argument to the type that branch expects and then
 * acts on the activity's navigation stack. Branches 0x00 to 0x05 push or replace detail, category
 * and player routes. Any other classId treats the argument as a Channel: it selects that channel
 * in the guide state and then opens the live player.
 */
package com.telvevio.tv

import com.telvevio.tv.data.CategoryKind
import com.telvevio.tv.data.Channel
import com.telvevio.tv.data.Movie
import com.telvevio.tv.data.ResumeEntry
import com.telvevio.tv.data.Series
import com.telvevio.tv.data.VodItem
import com.telvevio.tv.ui.ChannelFilter
import com.telvevio.tv.ui.GuideViewModel.Companion.refilter
import com.telvevio.tv.ui.favoriteKey
import com.telvevio.tv.ui.floor30
import com.telvevio.tv.ui.nav.Route
import com.telvevio.tv.ui.vod.PlayRequest
import kotlinx.coroutines.flow.update

// Single-argument item actions (detail pages, players, category management, live channel), picked by classId.
internal class ItemActions(private val activity: MainActivity, private val classId: Int) :
    (Any?) -> Unit {
    /**
     * The argument must match the selected branch's type, or the cast throws ClassCastException.
     */
    override fun invoke(value: Any?) {
        when(classId){
            0x00 ->{
                val item = value as VodItem

                if(item is Movie){
                    activity.nav.push(Route.MovieDetail(item))
                }else if(item is Series){
                    activity.nav.push(Route.SeriesDetail(item))
                }else{
                    // will never happen, just exhaustive check
                    throw NoWhenBranchMatchedException()
                }

            }
            0x01 ->{  activity.nav.push(Route.ManageCategories(value as CategoryKind))}
            0x02 ->{   activity.nav.push(Route.VodPlayer(value as PlayRequest))    }
            // Behaves the same as 0x02, pushing a player on top of the current screen.
            0x03 ->{
                val request = value as PlayRequest
                val nav = activity.nav
                val route =  Route.VodPlayer(request)
                nav.push(route)
            }
            0x04->{
                // Replace the current player with the next one.
                val request = value as PlayRequest
                val nav = activity.nav
                val route =  Route.VodPlayer(request)
                // Assigning the stack directly swaps only the top entry, so [Home, VodPlayer(a)]
                // becomes [Home, VodPlayer(b)] and Back returns to Home instead of to the earlier
                // player.
                nav._stack.value = nav._stack.value.dropLast(1) + route
            }
            0x05->{// Continue Watching: resume the entry where it left off.
                val item = value as ResumeEntry
                val nav = activity.nav
                // Make sure the VOD view model has been created.
                activity.vod
                // The request is built from the entry's stored fields, with seriesKey passed by
                // name.
                val start = Route.VodPlayer(
                    PlayRequest(item.key, item.title, item.subtitle, item.streamUrl, item.positionMs, item.posterUrl, item.backdropUrl, seriesKey = item.seriesKey))
                nav.push(start)

            }

            else -> {

                val channel = value as Channel
                val vm = activity.guide
                val targetFav = favoriteKey(channel)
                // MutableStateFlow.update can run this lambda more than once under contention, so
                // it only computes a new state and has no side effects.
                vm._state.update { current ->
                    // Force "All" filter if the target channel isn't visible
                    val baseState = if (current.rows.any { favoriteKey(it.channel) == targetFav }) {
                        current
                    } else {
                        current.copy(filter = ChannelFilter.All).refilter(keepSelection = false)
                    }
                    val baseTs = baseState.now

                    val rows = baseState.rows
                    // If the channel is still missing even under "All", the index of -1 is raised
                    // to 0 and the first row is selected.
                    val idx = rows.indexOfFirst { favoriteKey(it.channel) == targetFav }.coerceAtLeast(0)

                    // Both the program index and the window start are derived from the same
                    // timestamp taken from the base state.
                    baseState.copy(
                        selectedRow = idx,
                        selectedProgram = rows.getOrNull(idx)?.indexAt(baseTs) ?: 0,
                        windowStart = floor30(baseTs)
                    )
                }

                // The guide is prepared before the route is pushed, so the live player opens on
                // the channel just selected.
                vm.liveActive = true
                vm.prepareFullscreen()
                activity.nav.push(Route.LivePlayer)
            }

        }
    }

}
