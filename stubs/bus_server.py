#!/usr/bin/env python3
"""A local stand-in for the bus services that the library calls, which can't be reached here.

It stands in for the Keelung service (ebus.klcba.gov.tw), the Taoyuan services
(ebus.tycg.gov.tw: /ebus/graphql and /ebus/strapi/graphql), the Taichung service
(citybus.taichung.gov.tw/ebus/graphql) and TDX (tdx.transportdata.tw). It listens on 127.0.0.1
at the port given and serves {base}/host/path?query, as the clients send it when the system
property jie.http.base is set to http://127.0.0.1:PORT.

Every answer is computed from one data file (bus_data.json beside this file, or --data FILE):
per city, a few routes with their stops, and at each stop an estimate in minutes ("eta"), or a
"status" ("未發車", "末班已過", "未營運" or a come time "HH:MM"). A source left out of "sources"
answers 503, so that the library's fall-back can be tried; a request the library never sends
answers 404. Standard library only.

    python3 stubs/bus_server.py 8080 [--data FILE]
"""
import argparse
import json
import os
import re
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HOSTS = {"ebus.klcba.gov.tw": "keelung", "ebus.tycg.gov.tw": "taoyuan",
         "citybus.taichung.gov.tw": "taichung", "tdx.transportdata.tw": "tdx"}
GRAPHQL_CITIES = {"taoyuan": "Taoyuan", "taichung": "Taichung"}


class NotServed(Exception):
    pass


def stop_of(route, stop_id, go_back):
    """The stop of that id in the route's direction (goBack 1 go, 2 back), or None."""
    for stop in route.get("go" if go_back == 1 else "back", []):
        if str(stop["id"]) == str(stop_id):
            return stop
    return None


def directions(route):
    """(goBack, stops) for each direction that the route has."""
    return [(go_back, route[key]) for go_back, key in ((1, "go"), (2, "back")) if route.get(key)]


def estimate_node(stop, go_back):
    """A GraphQL estimate node of the Taoyuan and Taichung platform."""
    stop = stop or {}
    status = stop.get("status", "")
    etas = [{"etaTime": stop["eta"], "busId": stop.get("bus", ""), "isLast": False}] if "eta" in stop else []
    return {"id": stop.get("id"), "goBack": go_back, "comeTime": status if re.match(r"\d\d:\d\d$", status) else "",
            "isSuspended": status == "末班已過", "isConstruction": False, "isEvent": False,
            "isOperationDay": status != "未營運", "etas": etas}


class BusData:
    def __init__(self, data):
        self.sources = data["sources"]
        self.cities = data["cities"]

    def routes(self, city):
        if city not in self.cities:
            raise NotServed()
        return self.cities[city]["routes"]

    def answer(self, method, host, path, query, body):
        source = HOSTS.get(host)
        if source is None:
            raise NotServed()
        if source not in self.sources:
            return 503, {"message": source + " is down"}
        params = {key: values[0] for key, values in parse_qs(query).items()}
        if source == "keelung" and method == "GET":
            return 200, self.keelung(path, params)
        if source == "tdx" and method == "GET":
            return 200, self.tdx(path, params)
        if method == "POST" and path == "/ebus/strapi/graphql" and source == "taoyuan":
            return 200, self.covid(json.loads(body))
        if method == "POST" and path == "/ebus/graphql" and source in GRAPHQL_CITIES:
            return 200, self.graphql(GRAPHQL_CITIES[source], json.loads(body))
        raise NotServed()

    # Keelung: the route list holds each path; a return path is listed on its own and named by
    # the go path's backId.
    def keelung(self, path, params):
        routes = self.routes("Keelung")
        by_id = {route["id"]: route for route in routes}
        if path.endswith("/ajax_ParamInfo.jsp") and params.get("paramType") == "GetPathList":
            types = params.get("TypeId", "").split(",")
            return [{"id": r["id"], "asmsName": r["name"], "name": r["desc"], "Dept": r["dept"], "Dest": r["dest"],
                     "typeid": r["typeid"]} for r in routes if r["typeid"] in types]
        if path.endswith("/ajax_ParamInfo.jsp") and params.get("paramType") == "GetPathInfo":
            route = by_id.get(params.get("RouteId"))
            if route is None:
                raise NotServed()
            return {"GoAndBack": 1, "backId": route["backId"]} if "backId" in route else {"GoAndBack": 0}
        if path.endswith("/ajax_routeinfo.jsp"):
            route = by_id.get(params.get("id"))
            if route is None:
                raise NotServed()
            return {"data": [{"id": s["id"], "name": s["name"], "lat": s["lat"], "lon": s["lon"], "busNo": s.get("bus", ""),
                              "stopStatus": self.keelung_status(s)} for s in route["stops"]]}
        if path.endswith("/ajax_routeFromStopId.jsp"):
            data = []
            for route in routes:
                for stop in route["stops"]:
                    if stop["name"] == params.get("stopName"):
                        go = next((r for r in routes if r.get("backId") == route["id"]), route)
                        data.append({"pathInfo": [{
                            "PathName": route["desc"] or route["name"], "PathId": go["id"],
                            "BackPathId": go.get("backId", ""), "Time": self.keelung_status(stop)}]})
            return {"data": data}
        raise NotServed()

    @staticmethod
    def keelung_status(stop):
        if "eta" in stop:
            return "進站中" if stop["eta"] <= 1 else "將進站" if stop["eta"] <= 3 else "%d分鐘" % stop["eta"]
        return stop.get("status", "未知")

    # TDX: the routes of Taichung and Taoyuan, with ids as their own services give them.
    def tdx(self, path, params):
        match = re.match(r"/api/basic/v2/Bus/(Route|StopOfRoute|EstimatedTimeOfArrival)/City/(\w+)(?:/([^/]+))?$", path)
        if match is None:
            raise NotServed()
        kind, city, route_name = match.groups()
        routes = self.routes(city)
        if kind == "Route":
            return [{"RouteID": str(r["id"]),
                     "RouteName": {"Zh_tw": r["name"]}, "DepartureStopNameZh": r["go"][0]["name"],
                     "DestinationStopNameZh": r["go"][-1]["name"]} for r in routes]
        stop_name = None
        if "$filter" in params:
            stop_name = re.search(r"eq '(.*)'", params["$filter"]).group(1)
        answer = []
        for route in routes:
            if route_name is not None and route["name"] != route_name:
                continue
            for go_back, stops in directions(route):
                named = [stop for stop in stops if stop_name is None or stop["name"] == stop_name]
                if not named:
                    continue
                head = {"RouteID": str(route["id"]), "RouteName": {"Zh_tw": route["name"]}, "Direction": go_back - 1}
                if kind == "StopOfRoute":
                    answer.append(dict(head, Stops=[{
                        "StopUID": str(s["id"]), "StopName": {"Zh_tw": s["name"]},
                        "StopPosition": {"PositionLat": s["lat"], "PositionLon": s["lon"]}, "StopSequence": i + 1}
                        for i, s in enumerate(stops)]))
                else:
                    answer.extend(dict(head, **self.tdx_estimate(s)) for s in named)
        return answer

    @staticmethod
    def tdx_estimate(stop):
        estimate = {"StopUID": str(stop["id"]), "StopName": {"Zh_tw": stop["name"]}}
        if "eta" in stop:
            estimate.update(EstimateTime=stop["eta"] * 60, StopStatus=0)
        else:
            estimate["StopStatus"] = {"末班已過": 3, "未營運": 4}.get(stop.get("status"), 1)
        if "bus" in stop:
            estimate["PlateNumb"] = stop["bus"]
        return estimate

    def covid(self, request):
        if request.get("operationName") != "QUERY_COVID_TIME_TABLE":
            raise NotServed()
        xno = request["variables"]["routeId"]
        return {"data": {"covidPreventionTimeTables": [
            {"xno": r["id"], "timeTableData": {"url": r["covid"], "__typename": "UploadFile"},
             "__typename": "CovidPreventionTimeTable"}
            for r in self.routes("Taoyuan") if r["id"] == xno and "covid" in r]}}

    # The GraphQL platform of Taoyuan and Taichung: named operations, and Taichung's unnamed
    # queries told apart by the fields they ask and their xno.
    def graphql(self, city, request):
        routes = self.routes(city)
        by_id = {r["id"]: r for r in routes}
        name = request.get("operationName")
        variables = request.get("variables", {})
        if name == "QUERY_ROUTES":
            return {"data": {"routes": {"edges": [
                {"node": {"id": r["id"], "seq": i + 1, "name": r["name"], "opType": 0, "description": r["description"]}}
                for i, r in enumerate(routes)]}}}
        if name == "QUERY_STATION":
            station_id, edges, station = variables["stationId"], [], None
            for route in routes:
                for go_back, stops in directions(route):
                    stop = stop_of(route, station_id, go_back)
                    if stop is not None:
                        station = stop
                        edges.append({"goBack": go_back, "node": {
                            "id": route["id"], "name": route["name"], "departure": route["go"][0]["name"],
                            "destination": route["go"][-1]["name"]}})
            if station is None:
                return {"data": {"station": None}}
            return {"data": {"station": {"id": station_id, "name": station["name"], "lat": station["lat"],
                                         "lon": station["lon"], "routes": {"edges": edges}}}}
        if name == "QUERY_PASSED_ROUTES_ESTIMATE_TIMES":
            edges = []
            for target in variables["targets"]:
                route = by_id.get(target["xno"], {})
                node = estimate_node(stop_of(route, target["stationId"], target["goBack"]), target["goBack"])
                edges.append({"node": dict(node, id=target["stationId"])})
            return {"data": {"stationEstimates": {"edges": edges}}}
        if name == "QUERY_ESTIMATE_TIMES":
            route = by_id.get(variables["routeId"])
            if route is None:
                return {"data": {"route": None}}
            return {"data": {"route": {"id": route["id"], "estimateTimes": {"edges": [
                {"node": estimate_node(stop, go_back)} for go_back, stops in directions(route) for stop in stops]}}}}
        query = request.get("query", "")
        match = re.search(r"route\(xno: (\d+)", query)
        if name is None and match is not None:
            route = by_id.get(int(match.group(1)))
            if route is None:
                return {"data": {"route": None}}
            if "estimateTimes" in query:
                return {"data": {"route": {"estimateTimes": {"edges": [
                    {"node": dict(estimate_node(stop, go_back), orderNo=i + 1, xno=route["id"])}
                    for go_back, stops in directions(route) for i, stop in enumerate(stops)]}}}}
            if "stations" in query:
                return {"data": {"route": {"stations": {"edges": [
                    {"goBack": go_back, "orderNo": i + 1, "node": {
                        "id": stop["id"], "name": stop["name"], "lat": stop["lat"], "lon": stop["lon"]}}
                    for go_back, stops in directions(route) for i, stop in enumerate(stops)]}}}}
        raise NotServed()


def make_handler(bus_data):
    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            self.serve("GET", b"")

        def do_POST(self):
            self.serve("POST", self.rfile.read(int(self.headers.get("Content-Length", 0))))

        def serve(self, method, body):
            host, _, rest = self.path.lstrip("/").partition("/")
            parts = urlsplit("/" + rest)
            try:
                status, answer = bus_data.answer(method, host, parts.path, parts.query, body)
            except (NotServed, KeyError, ValueError, TypeError, AttributeError):
                status, answer = 404, {"message": "not served here"}
            data = json.dumps(answer, ensure_ascii=False, separators=(",", ":")).encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

    return Handler


def main():
    parser = argparse.ArgumentParser(description="Local stand-in for the bus services.")
    parser.add_argument("port", type=int, nargs="?", default=8080)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "bus_data.json"))
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as data_file:
        bus_data = BusData(json.load(data_file))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(bus_data))
    print("bus stand-in on http://127.0.0.1:%d (data: %s)" % (args.port, args.data), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
