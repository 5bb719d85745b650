/*
 * Loads the project with the intent's id from the local database and lists its team members as
 * "realname (account)", one per line. The database is opened for that single query and closed
 * before the view is built. A missing project or team gives an empty list and leaves the default
 * title.
 */
package com.telbetor.zentao.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.telbetor.zentao.data.DAO;
import com.telbetor.zentao.data.DataEntityFactory;
import com.telbetor.zentao.data.EntityType;
import com.telbetor.zentao.data.Project;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the team of the project in the local database: each member's real name and account.
 */
public class ProjectTeamActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int id = getIntent().getIntExtra("com.telbetor.zentao.ID", 0);
        DAO dao = new DAO(this);
        // DataEntityFactory closes the cursor and returns null when no row matches, so only the
        // DAO itself is closed here.
        Project project = (Project) DataEntityFactory.create(EntityType.Project, dao.query(EntityType.Project, id));
        dao.close();

        ArrayList<String> lines = new ArrayList<>();
        if (project != null) {
            setTitle(project.getDisplayName());
            ArrayList<HashMap<String, Object>> team = project.getTeam();
            if (team != null) {
                for (HashMap<String, Object> member : team) {
                    // A member missing either key shows "null" in its place, because string
                    // concatenation prints a null value.
                    lines.add(member.get("realname") + " (" + member.get("account") + ")");
                }
            }
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
        setContentView(listView);
    }
}
