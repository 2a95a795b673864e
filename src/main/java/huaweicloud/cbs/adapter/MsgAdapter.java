/*
 * Shows a list of Msg items in a RecyclerView. Each row is inflated from msg_item and holds a left
 * and a right text view, and every bind shows exactly one of the two, chosen by the message type.
 * The adapter reads the list directly for both the count and the binding, so RecyclerView sees
 * changes to the list only after the adapter is notified of them.
 */
package huaweicloud.cbs.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import huaweicloud.android.huaweicloudcbs.R;
import huaweicloud.cbs.bean.Msg;

import java.util.List;

/**
 * 消息列表适配器：回复显示在左边，用户的消息显示在右边
 */
public class MsgAdapter extends RecyclerView.Adapter<MsgAdapter.ViewHolder> {
    /**
     * Stored as given, not copied. The positions passed to onBindViewHolder index straight into
     * it.
     */
    private List<Msg> msgList;

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView leftMsg;

        TextView rightMsg;

        ViewHolder(View view) {
            super(view);
            leftMsg = view.findViewById(R.id.left_msg);
            rightMsg = view.findViewById(R.id.right_msg);
        }
    }

    public MsgAdapter(List<Msg> msgList) {
        this.msgList = msgList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.msg_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Msg msg = msgList.get(position);
        // Type 1 goes to the right-hand view. Any other value, such as 0, goes to the left.
        boolean own = msg.getType() == 1;
        // Both visibilities are set on every bind because holders are recycled. Without this, a
        // holder last used for a right-hand row would keep its right view showing.
        holder.leftMsg.setVisibility(own ? View.GONE : View.VISIBLE);
        holder.rightMsg.setVisibility(own ? View.VISIBLE : View.GONE);
        (own ? holder.rightMsg : holder.leftMsg).setText(msg.getContent());
    }

    @Override
    public int getItemCount() {
        return msgList.size();
    }
}
