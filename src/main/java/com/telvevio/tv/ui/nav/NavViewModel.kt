package com.telvevio.tv.ui.nav

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.telvevio.tv.data.SourceStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Pilha de rotas de navegação. */
class NavViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The stack always holds at least one element, with the first being the root; back() never
     * drops below size 1.
     */
    internal val _stack = MutableStateFlow<List<Route>>(listOf(Route.Home(Section.Live)))
    val stack: StateFlow<List<Route>> = _stack.asStateFlow()

    init {
        // Sem fonte configurada, abre a tela de fontes por cima da raiz.
        if (!SourceStore.get(app).source.value.isConfigured) _stack.value = _stack.value + Route.Sources
    }

    /** Volta uma camada. Retorna false se já está na raiz em Ao Vivo. */
    fun back(): Boolean {
        val s = _stack.value
        // Above the root, back just pops the top, e.g. [Home, Sources] becomes [Home].
        if (s.size > 1) { _stack.value = s.dropLast(1); return true }
        // Na raiz fora de Ao Vivo, voltar leva a Ao Vivo; já em Ao Vivo retorna false.
        val home = (s.first() as? Route.Home)?.section ?: Section.Live
        return if (home != Section.Live) { switchSection(Section.Live); true } else false
    }

    /**
     * Duplicates are allowed; pushing the same route twice needs two backs to undo.
     */
    fun push(route: Route) { _stack.value = _stack.value + route }

    /** Troca de seção: substitui a pilha inteira pela raiz da seção. */
    fun switchSection(section: Section) { _stack.value = listOf(Route.Home(section)) }
}
