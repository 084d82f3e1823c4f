// Stand-in for the video SDK's project store client: the bound client of the first commit's AProjectManagerClient.
package com.duanqu.qupai.project;

public class ProjectManagerClient extends AProjectManagerClient {
}
