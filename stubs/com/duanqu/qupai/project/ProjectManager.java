// Stand-in for the video SDK's project store: the saved project directories, and the clients told of changes.
package com.duanqu.qupai.project;

import java.util.ArrayList;
import java.util.List;

public class ProjectManager {
    public interface Client {
        void onStateChange(ProjectManager pm);

        void onProjectListChange(ProjectManager pm);
    }

    private final List<Client> clients = new ArrayList<>();

    public void addClient(Client client) {
        clients.add(client);
    }

    public void removeClient(Client client) {
        clients.remove(client);
    }
}
