/*
 * Shows a searchable list of schools fetched from the server and opens the one the user taps.
 * onCreate sets up the RecyclerView and TinyDB, then loadSchools posts a Volley request whose
 * response fills categoriesList and installs a CategoryAdapter that reads that same field.
 * Submitting a search swaps categoriesList for a filtered copy of unfilteredList and notifies the
 * adapter. Tapping a row stores its URL and name in TinyDB before starting MainSystemActivity.
 */
package com.quavarix.qtechtz

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.category_item_layout.view.*

import org.json.JSONArray

import java.util.Locale

class MainActivity : AppCompatActivity(), SearchView.OnQueryTextListener{

    /**
     * These are the rows the adapter binds and counts. Search reassigns this field, so the adapter
     * must read it through the activity rather than keep its own reference.
     */
    var categoriesList =  ArrayList<SchoolObject>()
    /**
     * Holds the full result of the last load, so a search filters from all schools rather than
     * from an earlier filtered result.
     */
    var unfilteredList =  ArrayList<SchoolObject>()

    /**
     * SortedList callback for schools, ordered by [mComparator]
     */
    private val mCallback = object : SortedList.Callback<SchoolObject>() {
        override fun onInserted(position: Int, count: Int) {
            CategoryAdapter().notifyItemRangeInserted(position, count)
        }

        override fun onRemoved(position: Int, count: Int) {
            CategoryAdapter().notifyItemRangeRemoved(position, count)
        }

        override fun onMoved(fromPosition: Int, toPosition: Int) {
            CategoryAdapter().notifyItemMoved(fromPosition, toPosition)
        }

        override fun onChanged(position: Int, count: Int) {
            CategoryAdapter().notifyItemRangeChanged(position, count)
        }

        override fun compare(a: SchoolObject, b: SchoolObject): Int {
            return mComparator.compare(a, b)
        }

        override fun areContentsTheSame(oldItem: SchoolObject, newItem: SchoolObject): Boolean {
            return oldItem == newItem
        }

        override fun areItemsTheSame(item1: SchoolObject, item2: SchoolObject): Boolean {
            return item1.schoolName === item2.schoolName
        }
    }

    /**
     * The ordering is case-sensitive String.compareTo on schoolName, so names starting with an
     * uppercase letter sort before those starting with a lowercase one.
     */
    private val mComparator = Comparator<SchoolObject> { a, b -> a.schoolName.compareTo(b.schoolName) }
    lateinit var tinyDB:TinyDB
    // One request queue for every load, including every swipe refresh.
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setLayoutManager()

        // This must be set before any row can be clicked, because the click handler writes through
        // it.
        tinyDB = TinyDB(this)

        loadSchools()

        /**
         * Reload the schools list on swipe
         */
        swipeRefresh.setOnRefreshListener {
            // The Runnable runs at once on the calling thread, so a swipe simply calls loadSchools
            // while the swipe's own spinner is already showing.
            Runnable {
                loadSchools()
            }.run()
        }
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.search_menu,menu)
        /*for search implementation*/
        val item = menu!!.findItem(R.id.action_search)
        // The cast holds only if the menu item's action view is a SearchView. Registering this
        // activity routes submit and change events to the two query methods below.
        val searchView = item.actionView as SearchView
        searchView.setOnQueryTextListener(this)
        return true
    }

    /**
     * Load List of Schools
     */

    private fun loadSchools(){
        setRefreshingSwipeTrue()
        /**
         * reset to an empty list
         */
        if(categoriesList.size>0){
            categoriesList.clear()
            schools_listview.adapter?.notifyDataSetChanged()
        }
        /** load schools  */
        val URL = Config.baseUrl+"index.php/admin/schoolsList";
        val stringRequest: StringRequest = object : StringRequest(Request.Method.POST, URL,
            Response.Listener { response: String? ->
                setRefreshingSwipeFalse()
                // getString throws if a key is missing, which sends the whole response to the
                // catch. Rows added before that entry stay in categoriesList, but no new adapter
                // is installed.
                try {
                    val jsonArray = JSONArray(response);
                    val recordLen = jsonArray.length()
                    if (recordLen >0) {
                        for (i in 0 until recordLen) {
                            val jsonObject = jsonArray.getJSONObject(i)
                            val schoolName = jsonObject.getString("schoolName");
                            val schoolUrl = jsonObject.getString("schoolUrl");
                            val schoolLogo = jsonObject.getString("schoolLogo");

                            categoriesList.add(
                                SchoolObject(
                                    schoolName,
                                    schoolLogo,
                                    schoolUrl
                                )
                            )
                        }
                        // Both names now refer to one list. A later search assigns categoriesList
                        // a new list, leaving this one intact as the unfiltered source.
                        unfilteredList = categoriesList
                        // A fresh adapter replaces any previous one and reads categoriesList on
                        // each bind.
                        schools_listview.adapter = CategoryAdapter()
                    } else {
                        // An empty array leaves the list already cleared, so the screen shows no
                        // rows alongside this message.
                        toastMsg("No Schools List found, try again")
                    }
                }catch (e: java.lang.Exception) {
                    setRefreshingSwipeFalse()
                    toastMsg("Failed loading Schools List, try gain")
                }
            },
            Response.ErrorListener { error: VolleyError? ->
                setRefreshingSwipeFalse()
                toastMsg("Failed loading Schools List, try gain")
            }) {
            override fun getParams(): Map<String, String> {
                // This single field is the entire POST form body.
                return mapOf("uid" to "NA")
            }
        }
        /**
         * Increase timeout
         */
        stringRequest.setRetryPolicy(
            DefaultRetryPolicy(
                50000,
                10,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        // The first attempt waits 50,000 ms, with up to 10 retries whose timeouts grow by the
        // default backoff multiplier. A failing server can therefore keep the spinner showing for
        // a long time before the error listener runs.
        requestQueue.add(stringRequest)
    }

    /**
     * Set layout Manager to use new RecyclerView
     */
    private fun setLayoutManager(){
        // The size is not fixed because the item count changes with every load and search.
        schools_listview.setHasFixedSize(false)
        schools_listview.layoutManager = LinearLayoutManager(this)

    }

    /**
     * Function for setting Toast
     */
    private fun toastMsg( message: String){
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * set SwipeRefreshLayout false
     */
    private fun setRefreshingSwipeFalse(){
       // Each helper changes the state only when it differs, so calling either one repeatedly is
       // harmless.
       if(swipeRefresh.isRefreshing)
           swipeRefresh.isRefreshing = false
    }

    /**
     * set SwipeRefreshLayout true
     */
    private fun setRefreshingSwipeTrue(){
        if(!swipeRefresh.isRefreshing)
            swipeRefresh.isRefreshing = true
    }



    /**
     * Every call reads categoriesList from the enclosing activity, so reassigning that field and
     * notifying is enough to change what is shown.
     */
    inner class CategoryAdapter: RecyclerView.Adapter<CategoryAdapter.PostViewHolder>(){

        inner class PostViewHolder(val card:View):RecyclerView.ViewHolder(card)


        override fun onBindViewHolder(holder: PostViewHolder,position: Int) {
            val tzSchool = categoriesList[position]
            val schoolName = tzSchool.schoolName;
            val schoolUrl = tzSchool.schoolUrl;
            val schoolLogo = tzSchool.schoolLogo;

            holder.card.tvCategoryName.text = schoolName

            /**
             * A logo value of "NA" means no image is requested; a recycled row's old logo is cleared.
             */
            if (schoolLogo != "NA") {
                // Requests baseUrl plus "images/" plus the logo name, scales it to 50 by 50
                // cropped around the centre, and shapes it with CircleTransform.
                Picasso.get()
                    .load(Config.baseUrl +"images/"+ schoolLogo)
                    .resize(50, 50)
                    .centerCrop(Gravity.CENTER)
                    .transform(CircleTransform())
                    .into(holder.card.schoolLogoImageView)
            } else {
                Picasso.get().cancelRequest(holder.card.schoolLogoImageView)
                holder.card.schoolLogoImageView.setImageDrawable(null)
            }
            /**
             * Open the selected school on click
             */
            holder.card.setOnClickListener{
                // These values are captured at bind time, so a tap opens the school that was in
                // this row when it was bound.
                tinyDB.putString("schoolUrl",schoolUrl)
                tinyDB.putString("schoolName",schoolName)
                startActivity(Intent(this@MainActivity,MainSystemActivity::class.java))
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup,viewType: Int): PostViewHolder {
            val card = LayoutInflater.from(parent.context).inflate(R.layout.category_item_layout,parent,false)
    return PostViewHolder(card)
        }

        override fun getItemCount(): Int {
            return categoriesList.size
        }

    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // A null query restores the full list. Otherwise the filtered copy becomes what the
        // adapter shows, and returning false lets the SearchView run its default submit action.
        if(query !=null){
            categoriesList = filter(unfilteredList,query)
            schools_listview.adapter?.notifyDataSetChanged()
        }else{

            categoriesList = unfilteredList
            schools_listview.adapter?.notifyDataSetChanged()
        }
        return false
    }

    private fun filter(models: List<SchoolObject>, query: String): ArrayList<SchoolObject> {
        // Matching is a case-insensitive substring test in the default locale: the query "KI"
        // lowers to "ki" and matches "Kibo Secondary". An empty query matches every school.
        val lowerQuery = query.lowercase(Locale.getDefault())
        val filteredModelList = ArrayList<SchoolObject>()
        for (model in models) {
            val text = model.schoolName.lowercase(Locale.getDefault())
            if (text.contains(lowerQuery)) {
                filteredModelList.add(model)
            }
        }
        return filteredModelList
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // Typing alone does not filter; only a submit does.
        return false
    }
}
