package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenratro.secnotes.R;
import com.zenratro.secnotes.sharing.SharedEditHandler;

import java.util.ArrayList;

/**
 * Rows of a note's sharing list. Each entry is [key, value] of the server's "emails" object: the
 * key is the user's email, the value what the server tells about that share. The list is the
 * activity's own, filled in place.
 */
public class SharedUsersAdapter extends RecyclerView.Adapter<SharedUsersAdapter.SharedUserHolder> {
    private final SharedEditHandler activity;
    private final ArrayList<ArrayList<String>> sharedUsers;

    public SharedUsersAdapter(SharedEditHandler activity, ArrayList<ArrayList<String>> sharedUsers) {
        this.activity = activity;
        this.sharedUsers = sharedUsers;
    }

    @Override
    public int getItemCount() {
        // The list belongs to the activity, so whoever changes it must also notify this adapter.
        return sharedUsers.size();
    }

    @NonNull
    @Override
    public SharedUserHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SharedUserHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.shareduser_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SharedUserHolder holder, int position) {
        // Each entry needs at least two elements; a shorter one throws IndexOutOfBoundsException
        // on bind.
        ArrayList<String> entry = sharedUsers.get(position);
        holder.email.setText(entry.get(0));
        holder.info.setText(entry.get(1));
    }

    class SharedUserHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView email;
        final TextView info;

        SharedUserHolder(View view) {
            super(view);
            email = view.findViewById(R.id.shareduser_email);
            info = view.findViewById(R.id.shareduser_info);
            // Only the remove button takes clicks; a tap elsewhere on the row does nothing.
            view.findViewById(R.id.shareduser_remove).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The email is read back from the row's own text, so the user removed is the one the
            // row shows.
            activity.removeShareduser(email.getText().toString());
        }
    }
}
