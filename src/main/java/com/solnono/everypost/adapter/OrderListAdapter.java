/*
 * Shows orders in a RecyclerView, each row giving title, state label and color, application time
 * frame and maximum points, and opens a DetailedOrderFragment for a tapped order through
 * HomeActivity.addFragment. Two lists back it: orderDetailsArrayList is what is shown, while
 * orderDetailsArrayList_bk keeps the full list in the order it was given. sort reorders the shown
 * list, and the Filter from getFilter replaces it with the subset of the full list in the chosen
 * states. Both end with notifyDataSetChanged so every row is bound again.
 */
package com.solnono.everypost.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.solnono.everypost.R;
import com.solnono.everypost.activities.HomeActivity;
import com.solnono.everypost.fragments.DetailedOrderFragment;
import com.solnono.everypost.utils.OrderDetails;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class OrderListAdapter extends RecyclerView.Adapter<OrderListAdapter.OrderViewHolder>
        implements Filterable
{
    /**
     * The rows currently shown; getItemCount and onBindViewHolder read only this list.
     */
    ArrayList<OrderDetails> orderDetailsArrayList = new ArrayList<>();
    /**
     * The full list as passed in; filtering always starts from it, and sort mode 0 takes its order
     * back from it.
     */
    ArrayList<OrderDetails> orderDetailsArrayList_bk = new ArrayList<>();

    private Context context;

    public class OrderViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Set in onBindViewHolder each time the holder is reused, so a click opens the order last
         * bound to this row.
         */
        public String orderID;

        TextView order_title;
        TextView order_category;
        TextView order_applicationTime;
        TextView order_point;

        public OrderViewHolder(View itemView)
        {
            super(itemView);

            order_title = (TextView) itemView.findViewById(R.id.order_titleV);
            order_category = (TextView) itemView.findViewById(R.id.order_categoryL);
            order_applicationTime = (TextView) itemView.findViewById(R.id.order_applicationTimeV);
            order_point = (TextView) itemView.findViewById(R.id.order_pointV);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The adapter's context must be a HomeActivity, because the click casts it to
                    // call addFragment; the order is passed under the "ORDER_ID" argument.
                    Fragment fm = new DetailedOrderFragment();
                    Bundle args = new Bundle();
                    args.putString("ORDER_ID", orderID);
                    fm.setArguments(args);

                    ((HomeActivity)context).addFragment(fm);
                }
            });

        }

    }

    public OrderListAdapter(Context c, ArrayList<OrderDetails> o)
    {
        this.context = c;
        // Both fields start as the same list object, which is why sort copies the shown list
        // before reordering it.
        this.orderDetailsArrayList = o;
        this.orderDetailsArrayList_bk = o;
    }

    public void updateData(ArrayList<OrderDetails> o)
    {
        // Replaces both the shown and the full list, which drops any active filter or sort.
        orderDetailsArrayList = o;
        orderDetailsArrayList_bk = o;

        notifyDataSetChanged();
    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.order_list_item, parent, false);

        return new OrderViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(OrderViewHolder holder, int position) {

        holder.orderID = orderDetailsArrayList.get(position).getOrderId();

        holder.order_title.setText( orderDetailsArrayList.get(position).getRecipeName() );
        holder.order_category.setText( orderDetailsArrayList.get(position).getOrderStateString() );
        holder.order_category.setBackgroundResource(orderDetailsArrayList.get(position).getStateColor());
        holder.order_applicationTime.setText( orderDetailsArrayList.get(position).getApplicationTimeFrame() );

        // set point
        if (orderDetailsArrayList.get(position).getPointSupplyEnabled())
        {
            // "#" with up to ten fraction digits prints whole values without a decimal point and
            // keeps the rest: 12.0 becomes "12pt" and 12.5 becomes "12.5pt".
            DecimalFormat df = new DecimalFormat("#");
            df.setMaximumFractionDigits(10);
            holder.order_point.setText( df.format(orderDetailsArrayList.get(position).getMaximumGainPoint()) + "pt" );
        }else{
            // Orders without point supply show the zeropoint string resource instead of a computed
            // value.
            holder.order_point.setText( R.string.zeropoint );
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return orderDetailsArrayList.size();
    }
    // Sort Function
    //          = 0   default
    //          = 1   order by oder date desc
    //		    = 2   order by order date asc
    //          = 3   order by point desc
    //          = 4   order by point asc
    public void sort(int s)
    {
        // The sorts below work on a copy, so orderDetailsArrayList_bk keeps the default order.
        this.orderDetailsArrayList = new ArrayList<>(this.orderDetailsArrayList);

        // Mode 0 restores the default order and keeps only what is shown now. With a full list [A,
        // B, C] and a shown list [C, A], the result is [A, C], so an active filter survives the
        // reset.
        if (s == 0)
        {
            ArrayList<OrderDetails> shown = this.orderDetailsArrayList;
            this.orderDetailsArrayList = new ArrayList<>(this.orderDetailsArrayList_bk);
            this.orderDetailsArrayList.retainAll(shown);
        }

        // By submission starting date desc
        if (s == 1)
        {
            // Compares rhs to lhs, so the latest submission start date comes first.
            Comparator<OrderDetails> sortByDate_desc = new Comparator<OrderDetails>() {
                @Override
                public int compare(OrderDetails lhs, OrderDetails rhs) {
                    Date rn = rhs.getSubmissionStartDate().getTime();
                    Date ln = lhs.getSubmissionStartDate().getTime();

                    return rn.compareTo(ln);
                }
            };

            Collections.sort(this.orderDetailsArrayList, sortByDate_desc);
        }

        // By submission starting date asc
        if (s == 2)
        {
            // Compares lhs to rhs, so the earliest submission start date comes first.
            Comparator<OrderDetails> sortByDate_asc = new Comparator<OrderDetails>() {
                @Override
                public int compare(OrderDetails lhs, OrderDetails rhs) {
                    Date rn = rhs.getSubmissionStartDate().getTime();
                    Date ln = lhs.getSubmissionStartDate().getTime();

                    return ln.compareTo(rn);
                }
            };

            Collections.sort(this.orderDetailsArrayList, sortByDate_asc);
        }

        // sort by points desc
        if (s == 3)
        {
            Comparator<OrderDetails> sortByPoints_desc = new Comparator<OrderDetails>() {
                @Override
                public int compare(OrderDetails lhs, OrderDetails rhs) {
                    // Double.compare with its arguments swapped puts the highest maximum points
                    // first.
                    return Double.compare(rhs.getMaximumGainPoint(), lhs.getMaximumGainPoint());
                }
            };
            Collections.sort(this.orderDetailsArrayList, sortByPoints_desc);
        }

        // sort by points asc
        if (s == 4)
        {
            Comparator<OrderDetails> sortByPoints_asc = new Comparator<OrderDetails>() {
                @Override
                public int compare(OrderDetails lhs, OrderDetails rhs) {
                    return Double.compare(lhs.getMaximumGainPoint(), rhs.getMaximumGainPoint());
                }
            };
            Collections.sort(this.orderDetailsArrayList, sortByPoints_asc);
        }

        // Any other value of s keeps the copied list in its current order but still refreshes the
        // rows.
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence prefix)
            {
                // A local: this runs on the filter's thread, and the shown list changes only in publishResults.
                ArrayList<OrderDetails> orderDetailsArrayList = orderDetailsArrayList_bk;

                final FilterResults r = new FilterResults();
                ArrayList<OrderDetails> results = new ArrayList<>(orderDetailsArrayList.size());
                // The filter text must be a decimal integer such as "3"; anything else makes
                // parseInt throw NumberFormatException.
                int filterBy = Integer.parseInt(prefix.toString());

                for (int i=0 ; i < orderDetailsArrayList.size(); i++)
                {
                    OrderDetails.OrderState state = orderDetailsArrayList.get(i).getSetState();

                    // Codes select states: 1 ApplicationStateNotAllow, 2 ApplicationStateAllow, 3
                    // CollectingStateAllow, 4 WaitingState, 5 any suspended or denied waiting or
                    // collecting state, 6 ended or deleted, 7 InvalidState. Code 0 and unknown
                    // codes give the full list.
                    switch (filterBy)
                    {
                        // Returns on the first item, publishing the whole full list without
                        // scanning it; if the full list is empty, the loop never runs and an empty
                        // result is published instead.
                        case 0:

                            r.values = orderDetailsArrayList_bk;
                            r.count = orderDetailsArrayList_bk.size();
                            return r;

                        case 1:

                            if (   state == OrderDetails.OrderState.ApplicationStateNotAllow)
                                results.add(orderDetailsArrayList.get(i));
                            break;

                        case 2:

                            if (state == OrderDetails.OrderState.ApplicationStateAllow)
                                results.add(orderDetailsArrayList.get(i));
                            break;

                        case 3:

                            if (state == OrderDetails.OrderState.CollectingStateAllow)
                                results.add(orderDetailsArrayList.get(i));
                            break;

                        case 4:

                            if (state == OrderDetails.OrderState.WaitingState)
                                results.add(orderDetailsArrayList.get(i));
                            break;

                        case 5:

                            if (state == OrderDetails.OrderState.WaitingStateSuspend ||
                                    state == OrderDetails.OrderState.WaitingStateDeny    ||
                                    state == OrderDetails.OrderState.CollectingStateDeny ||
                                    state == OrderDetails.OrderState.CollectingStateSuspend )
                                results.add(orderDetailsArrayList.get(i));
                            break;

                        case 6:

                            if (state == OrderDetails.OrderState.EndCollectingState ||
                                state == OrderDetails.OrderState.DeletedState)
                                results.add(orderDetailsArrayList.get(i));
                            break;

                        case 7:

                            if (state == OrderDetails.OrderState.InvalidState )
                                results.add(orderDetailsArrayList.get(i));
                            break;

                        default:
                            r.values = orderDetailsArrayList_bk;
                            r.count = orderDetailsArrayList_bk.size();
                            return r;
                    }
                }

                // return the result
                r.values = results;
                r.count = results.size();

                return r;
            }

            @Override
            protected void publishResults(CharSequence prefix, FilterResults results) {
                // Runs on the main thread after performFiltering; the published list then becomes
                // the one that sort and the row binding work on.
                orderDetailsArrayList = (ArrayList<OrderDetails>) results.values;
                notifyDataSetChanged();
            }
        };
    }

}
