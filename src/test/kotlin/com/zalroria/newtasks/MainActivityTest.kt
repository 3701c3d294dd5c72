package com.zalroria.newtasks

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsPlaceholderRow() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.tasks_container)
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        assertEquals(activity.getString(R.string.tasks_empty), (list.getChildAt(0) as TextView).text.toString())
    }
}
