package com.example.marcadorpadel2

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// La raíz de Compose dentro de las vistas de la actividad
fun raiz(v: View): ViewRootForTest? = v as? ViewRootForTest
    ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { raiz(g.getChildAt(it)) } }

// Arranque de la app: Robolectric hace de Android (mvn -B test -Dtest=Arranque)
@RunWith(RobolectricTestRunner::class)
class Arranque {
    @Test fun arrancar() {
        val actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Pasa el splash en el reloj de Robolectric
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        raiz(actividad.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(it.config.getOrNull(SemanticsProperties.EditableText)) }
            .forEach { println(it.text) }
    }
}
