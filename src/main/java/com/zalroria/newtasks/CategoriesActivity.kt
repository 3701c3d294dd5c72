package com.zalroria.newtasks

import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalroria.newtasks.databinding.ActivityCategoriesBinding

class CategoriesActivity : AppCompatActivity() {
    private lateinit var binding: ActivityCategoriesBinding
    private lateinit var store: TasksStore
    private val adapter = CategoryAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCategoriesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        store = TasksStore(this)
        binding.categoriesToolbar.apply {
            setTitle(R.string.manage_categories)
            setNavigationIcon(R.drawable.outline_back)
            navigationContentDescription = getString(R.string.back)
            setNavigationOnClickListener { finish() }
        }
        binding.categoryList.layoutManager = LinearLayoutManager(this)
        binding.categoryList.adapter = adapter
        binding.addCategoryButton.setOnClickListener { askName() }
        refresh()
    }

    private fun refresh() = adapter.submit(store.getCategoryRecords())

    private fun askName() {
        val name = EditText(this).apply { setHint(R.string.category_name) }
        AlertDialog.Builder(this).setTitle(R.string.create_category).setView(name)
            .setPositiveButton(R.string.create) { _, _ ->
                val value = name.text.toString().trim()
                if (value.isEmpty()) {
                    Toast.makeText(this, R.string.category_name, Toast.LENGTH_SHORT).show()
                } else {
                    store.addCategory(value)
                    refresh()
                }
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    private fun setLocked(category: CategoryRecord, locked: Boolean) {
        // The switch goes back to the stored state until authentication has passed.
        refresh()
        CategorySecurity.authenticate(this, getString(R.string.category_lock_prompt)) {
            store.setCategoryLocked(category.name, locked)
            refresh()
        }
    }

    private fun confirmDelete(category: CategoryRecord) {
        AlertDialog.Builder(this).setTitle(R.string.delete_category).setMessage(category.name)
            .setPositiveButton(R.string.delete) { _, _ -> store.deleteCategory(category.name); refresh() }
            .setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * One row a category, or a single placeholder row when there are none.
     */
    private inner class CategoryAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var categories: List<CategoryRecord> = emptyList()

        fun submit(items: List<CategoryRecord>) {
            categories = items
            notifyDataSetChanged()
        }

        override fun getItemCount() = if (categories.isEmpty()) 1 else categories.size

        override fun getItemViewType(position: Int) = if (categories.isEmpty()) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val row = LinearLayout(this@CategoriesActivity).apply {
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                addView(TextView(context).apply { textSize = 18f }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                if (viewType == 1) {
                    addView(SwitchCompat(context).apply { setText(R.string.category_lock) })
                    addView(Button(context).apply { setText(R.string.delete_category) })
                }
            }
            return object : RecyclerView.ViewHolder(row) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = holder.itemView as LinearLayout
            val label = row.getChildAt(0) as TextView
            if (categories.isEmpty()) {
                label.setText(R.string.no_categories)
                return
            }
            val category = categories[position]
            label.text = category.name
            (row.getChildAt(1) as SwitchCompat).apply {
                setOnCheckedChangeListener(null)
                isChecked = category.locked
                setOnCheckedChangeListener { _, checked -> setLocked(category, checked) }
            }
            row.getChildAt(2).setOnClickListener { confirmDelete(category) }
        }
    }
}
