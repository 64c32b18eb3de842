/*
 * Lists loyalty programs and opens a tapped one on the active or inactive program screen,
 * depending on whether the user is registered. The list is fetched by ProgramsAsyncTask when the
 * screen resumes with no programs yet, and onProgramsLoaded hands it to the adapter. Inactive
 * programs are opened for a result; when that screen reports activation, onActivityResult opens
 * the active screen with the program it returned.
 */
package pl.brilevio.brilevio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.adapter.ProgramsAdapter;
import pl.brilevio.brilevio.async.ProgramsAsyncTask;
import pl.brilevio.brilevio.model.Program;

public class ProgramsListActivity extends BaseActivity implements ProgramsAsyncTask.ProgramsListener, ListView.OnItemClickListener {

    private ListView listView;
    private ProgramsAdapter adapter;
    private List<Program> programs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_programs);

        ToolbarHelper.initToolbar(this);

        listView = (ListView) findViewById(R.id.programs_list);
        // programs is still null at this point; the adapter gets the data later through
        // setPrograms.
        adapter = new ProgramsAdapter(this, programs);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        // The fetch runs again on every resume until a non-empty list has arrived, so an empty
        // result leads to another request next time.
        if (programs == null || programs.isEmpty()) {
            new ProgramsAsyncTask(this).execute();
        }
        super.onResume();
    }

    @Override
    public void onProgramsLoaded(List<Program> programs) {
        this.programs = programs;
        adapter.setPrograms(programs);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // from inactive program activity
        if (requestCode == ProgramInactiveActivity.REQUEST_INACTIVE_PROGRAM
                && resultCode == ProgramInactiveActivity.RESPONSE_ACTIVATED) {
            // open active program activity
            Intent intent = new Intent(getApplicationContext(), ProgramActiveActivity.class);
            // The program comes from the result extra set by ProgramInactiveActivity, which
            // attaches it whenever it returns RESPONSE_ACTIVATED.
            intent.putExtra(ProgramActiveActivity.EXTRA_PROGRAM, data.getSerializableExtra(ProgramInactiveActivity.EXTRA_PROGRAM));
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The registration flag decides which screen opens; only the inactive one is started for a
        // result.
        if (programs.get(position).isRegistered()) {
            // open active program activity
            Intent intent = new Intent(getApplicationContext(), ProgramActiveActivity.class);
            intent.putExtra(ProgramActiveActivity.EXTRA_PROGRAM, programs.get(position));
            startActivity(intent);

        } else {
            // open inactive program activity
            Intent intent = new Intent(getApplicationContext(), ProgramInactiveActivity.class);
            intent.putExtra(ProgramInactiveActivity.EXTRA_PROGRAM, programs.get(position));
            // Starting for a result lets onActivityResult catch the activation and continue to the
            // active screen.
            startActivityForResult(intent, ProgramInactiveActivity.REQUEST_INACTIVE_PROGRAM);
        }
    }
}
